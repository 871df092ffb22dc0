/*
 * Channel payment contract: pay takes an order as PayParams, and isSupportMethod answers by method
 * name.
 */
package com.taldalia.sdk;

public interface IPay {
    boolean isSupportMethod(String method);

    void pay(PayParams payParams);
}
