package xcrash;

import android.content.Context;

import xcrash.report.ErrorCache;

/**
 * Same as ErrorTask, except that it forwards the caller's extra value to recordError.
 */
class SYMonitorCrash$ExtraErrorTask implements Runnable {
    final Context context;
    final String type;
    final String subtype;
    final String message;
    final String extra;

    SYMonitorCrash$ExtraErrorTask(xcrash.SYMonitorCrash sYMonitorCrash, Context context, String str, String str2, String str3, String str4) {
        this.context = context;
        this.type = str;
        this.subtype = str2;
        this.message = str3;
        this.extra = str4;
    }

    @Override
    public void run() {
        ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, this.extra);
    }
}
