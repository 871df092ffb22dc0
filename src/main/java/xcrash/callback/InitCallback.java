/*
 * Implemented by SYMonitorCrash.InitListener and driven by ReportConfig.initConfig.
 */
package xcrash.callback;

/**
 * Result of ReportConfig.initConfig: start2 once the permissions are set, onFailure otherwise.
 */
public interface InitCallback {
    void start2();

    void onFailure();
}
