/*
 * Payment adapter that reports no method as supported and passes every payment to the XiaoMiSDK
 * singleton.
 */
package com.taldalia.sdk;

public class XiaoMiPay implements IPay {

    @Override
    public boolean isSupportMethod(String method) {
        return false;
    }

    @Override
    public void pay(PayParams payParams) {
        XiaoMiSDK.getInstance().pay(payParams);
    }
}
