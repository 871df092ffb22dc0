/* Stand-in for the Mi game center's app info (see MiCommplatform); the channel only declares one. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
}
