/*
 * Two-way callback for plugin jobs; TaldaLiaExtraPlugin uses code 0 for success and -1 for
 * failure.
 */
package com.taldalia.sdk.extension.plugin.listener;

/**
 * Answer of a plugin job: a code and a message, success or failure.
 */
public interface ResultListener {

    void onSuccessResult(int code, String msg);

    void onFailResult(int code, String msg);
}
