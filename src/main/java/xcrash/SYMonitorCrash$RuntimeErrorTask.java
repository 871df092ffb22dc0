package xcrash;

import android.content.Context;

import xcrash.report.ErrorCache;
import xcrash.report.RuntimeInfo;

/**
 * Refreshes RuntimeInfo first, so the update finishes before the error is recorded.
 */
class SYMonitorCrash$RuntimeErrorTask implements Runnable {
    final Context context;
    final String type;
    final String subtype;
    final String message;

    SYMonitorCrash$RuntimeErrorTask(xcrash.SYMonitorCrash sYMonitorCrash, Context context, String str, String str2, String str3) {
        this.context = context;
        this.type = str;
        this.subtype = str2;
        this.message = str3;
    }

    @Override
    public void run() {
        RuntimeInfo.getInstance().update(this.context);
        ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, "");
    }
}
