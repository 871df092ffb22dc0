/*
 * Runnable that refreshes RuntimeInfo from the stored context and then records one runtime error
 * through ErrorCache.recordError with an empty extra string. The SYMonitorCrash argument to the
 * constructor is not kept.
 */
package xcrash;

import android.content.Context;

import xcrash.report.ErrorCache;
import xcrash.report.RuntimeInfo;

class SYMonitorCrash$RuntimeErrorTask implements Runnable {
    final Context context;
    final String type;
    final String subtype;
    final String message;

    SYMonitorCrash$RuntimeErrorTask(xcrash.SYMonitorCrash crash, Context context, String type, String subtype, String message) {
        this.context = context;
        this.type = type;
        this.subtype = subtype;
        this.message = message;
    }

    @Override
    public void run() {
        RuntimeInfo.getInstance().update(this.context);
        ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, "");
    }
}
