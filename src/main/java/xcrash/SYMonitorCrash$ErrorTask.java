package xcrash;

import android.content.Context;

import xcrash.report.ErrorCache;

/**
 * Records an error with an empty extra string. The SYMonitorCrash argument is not stored.
 */
class SYMonitorCrash$ErrorTask implements Runnable {
    final Context context;
    final String type;
    final String subtype;
    final String message;

    SYMonitorCrash$ErrorTask(xcrash.SYMonitorCrash sYMonitorCrash, Context context, String str, String str2, String str3) {
        this.context = context;
        this.type = str;
        this.subtype = str2;
        this.message = str3;
    }

    @Override
    public void run() {
        ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, "");
    }
}
