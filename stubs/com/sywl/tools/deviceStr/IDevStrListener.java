/* Stand-in for the device string tools' callback (see ApplicationInformationUtils). */
package com.sywl.tools.deviceStr;

public interface IDevStrListener {
    void onSuccess(String devStr);

    void onFailed(int code, String msg);
}
