/*
 * Callback for SYMonitorCrash.init; start2 calls it at most once per init, and onFailure never
 * calls it.
 */
package xcrash;

/**
 * Told once init has finished: json and logPath are empty there, errorSwitch is whether error
 * reports are allowed.
 */
public interface SYMonitorCrashCallBack {
    void crashCallBack(String json, String logPath, boolean errorSwitch);
}
