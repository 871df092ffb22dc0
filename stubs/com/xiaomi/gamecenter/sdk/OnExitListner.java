/* Stand-in for the Mi game center's exit callback (see MiCommplatform). */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
