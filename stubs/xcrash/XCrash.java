// Stand-in for the forked crash-capture library's entry (xcrash.XCrash): captures Java crashes
// only, since native and ANR capture cannot run on the JVM.
package xcrash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class XCrash {
    static final String LOG_SUFFIX = ".xcrash";
    private static final Thread.UncaughtExceptionHandler HANDLER = XCrash::onUncaught;
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static volatile InitParameters parameters;
    private static volatile Thread.UncaughtExceptionHandler previous;

    /**
     * Keeps the parameters of the latest call and installs the handler once on top of the default
     * one, which it hands on to.
     */
    public static synchronized int init(Context context, InitParameters params) {
        if (params.logDir == null) {
            params.logDir = context.getCacheDir().getAbsolutePath();
        }
        parameters = params;
        TombstoneManager.logDir = new File(params.logDir);
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != HANDLER) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(HANDLER);
        }
        Log.d("XCrash", "init " + params.appId + " log dir " + params.logDir + " options " + params.options
                + (params.nativeCallback != null || params.anrCallback != null ? ", native/ANR capture not on the JVM" : ""));
        return 0;
    }

    private static void onUncaught(Thread thread, Throwable error) {
        InitParameters params = parameters;
        try {
            String path = writeLog(params, thread, error);
            if (params.javaCallback != null) {
                params.javaCallback.onCrash(path, null);
            }
        } catch (Exception e) {
            Log.w("XCrash", "java crash not handled: " + e);
        }
        Thread.UncaughtExceptionHandler next = previous;
        if (next != null) {
            next.uncaughtException(thread, error);
        } else {
            error.printStackTrace();
        }
    }

    private static String writeLog(InitParameters params, Thread thread, Throwable error) throws IOException {
        long now = System.currentTimeMillis();
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        StringBuilder others = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() != thread) {
                others.append("--- \"").append(entry.getKey().getName()).append("\"\n");
                for (StackTraceElement element : entry.getValue()) {
                    others.append("    at ").append(element).append('\n');
                }
            }
        }
        String log = "crash type: java\ncrash time: " + now + "\napp id: " + params.appId
                + "\nthread: " + thread.getName() + "\n\n"
                + section("java stacktrace", trace.toString()) + section("other threads", others.toString());
        File dir = new File(params.logDir);
        dir.mkdirs();
        File file = new File(dir, "tombstone_" + now + "_" + SEQUENCE.incrementAndGet() + "_java" + LOG_SUFFIX);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(log.getBytes(StandardCharsets.UTF_8));
        }
        return file.getAbsolutePath();
    }

    /** A section ends at its first blank line, so the text keeps none. */
    private static String section(String name, String text) {
        return name + ":\n" + text.replaceAll("\n\\s*(?=\n)", "").trim() + "\n\n";
    }

    /**
     * Builder whose one-letter methods each return this: a(String) app id, b(String) log dir,
     * b/c/a(ICrashCallback) the java, native and ANR callbacks; the numeric and boolean options
     * are kept by name.
     */
    public static class InitParameters {
        String appId;
        String logDir;
        ICrashCallback javaCallback;
        ICrashCallback nativeCallback;
        ICrashCallback anrCallback;
        final Map<String, Object> options = new TreeMap<>();

        public InitParameters a(String appId) {
            this.appId = appId;
            return this;
        }

        public InitParameters b(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public InitParameters b(ICrashCallback callback) {
            javaCallback = callback;
            return this;
        }

        public InitParameters c(ICrashCallback callback) {
            nativeCallback = callback;
            return this;
        }

        public InitParameters a(ICrashCallback callback) {
            anrCallback = callback;
            return this;
        }

        public InitParameters a(boolean value) {
            return option("a", value);
        }

        public InitParameters b(boolean value) {
            return option("b", value);
        }

        public InitParameters c(boolean value) {
            return option("c", value);
        }

        public InitParameters d(boolean value) {
            return option("d", value);
        }

        public InitParameters a(int value) {
            return option("a", value);
        }

        public InitParameters b(int value) {
            return option("b", value);
        }

        public InitParameters c(int value) {
            return option("c", value);
        }

        public InitParameters d(int value) {
            return option("d", value);
        }

        public InitParameters e(int value) {
            return option("e", value);
        }

        public InitParameters f(int value) {
            return option("f", value);
        }

        public InitParameters g(int value) {
            return option("g", value);
        }

        public InitParameters h(int value) {
            return option("h", value);
        }

        private InitParameters option(String name, Object value) {
            options.put(name + "(" + value.getClass().getSimpleName() + ")", value);
            return this;
        }
    }
}
