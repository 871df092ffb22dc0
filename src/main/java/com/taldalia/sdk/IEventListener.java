/*
 * Receiver of EventHandler broadcasts; obj carries any payload, such as the UToken.
 */
package com.taldalia.sdk;

import android.content.Context;

public interface IEventListener {
    void onEvent(Context context, int eventType, boolean success, String msg, Object obj);
}
