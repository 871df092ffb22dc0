/*
 * Collects error reports in a pending map and uploads them in batches on a timer. recordError is
 * the entry point: once error reports are allowed, its first call starts a repeating Timer, and
 * every call hands the error to cacheError. cacheError builds the error's JSON and stores it under
 * type plus subtype. Each timer tick runs flushPending, which moves the pending map into
 * flushedErrors under the instance lock and uploads each entry through ReportConfig.uploadError.
 */
package xcrash.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ErrorCache {
    private Map<String, String> pendingErrors;
    Map<String, String> flushedErrors;
    private Timer timer;
    private static volatile ErrorCache instance;
    private boolean started = false;

    private ErrorCache() {
        pendingErrors = new HashMap<>();
    }

    public static ErrorCache getInstance() {
        if (instance == null) {
            synchronized (ErrorCache.class) {
                if (instance == null) {
                    instance = new ErrorCache();
                }
            }
        }
        return instance;
    }


    /**
     * Entries whose JSON string is empty are skipped, and any exception thrown during an upload
     * silently ends the loop.
     */
    private void reportAll(Map<String, String> errors) {
        try {
            if (errors != null && errors.size() > 0) {
                Set<Map.Entry<String, String>> entries = errors.entrySet();
                for (Map.Entry<String, String> error : entries) {
                    if (!TextUtils.isEmpty(error.getValue()))
                        ReportConfig.getInstance().uploadError(error.getValue());
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Synchronized on this, the same lock flushPending takes, so an error cannot be added while
     * the pending map is being copied and cleared.
     */
    public synchronized void cacheError(Context context, String type, String subType, String message, String extra) {
        try {
            String errorJson = null;
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType) && !TextUtils.isEmpty(message)) {
                String keyName = type + subType;
                if (pendingErrors == null)
                    pendingErrors = new ArrayMap<>();

                // Only one error is held between flushes: once the map has an entry, every later
                // call returns here until flushPending clears it.
                if (pendingErrors.size() > 0) {
                    return;
                }

                if (!pendingErrors.containsKey(keyName)) {
                    errorJson = ReportBuilder.getInstance().buildError(context, type, subType, message, extra);
                    if (!TextUtils.isEmpty(errorJson)) {
                        pendingErrors.put(keyName, errorJson);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flushPending() {
        try {
            if (flushedErrors == null) {
                flushedErrors = new HashMap<>();
            }
            flushedErrors.clear();
            if (pendingErrors != null) {
                synchronized (this) {
                    flushedErrors.putAll(pendingErrors);
                    pendingErrors.clear();
                }

                // The upload runs outside the lock, so new errors can still be cached while
                // requests are being sent.
                reportAll(flushedErrors);
            }
        } catch (Exception e) {
        }
    }


    public void recordError(Context context, String type, String subType, String message, String extra) {
        try {
            // The flag is false until initConfig succeeds, so errors that arrive earlier are
            // dropped and the timer is not started.
            if (!ReportConfig.getInstance().isErrorReportAllowed()) {
                return;
            }

            // The timer is set up at most once, and the interval is in seconds. With 30, the first
            // flush runs after 30000 ms and then every 30000 ms. With 0, started is still set, so
            // later calls never create a timer.
            if (!started) {
                started = true;
                if (ReportConfig.getInstance().getTimeInterval() > 0) {
                    // Start timer.
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            flushPending();
                        }
                    }, ReportConfig.getInstance().getTimeInterval() * 1000, 1000 * ReportConfig.getInstance().getTimeInterval());
                }
            }
            cacheError(context, type, subType, message, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
