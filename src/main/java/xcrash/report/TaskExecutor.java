/*
 * Runs submitted work one task at a time on a single background thread shared by the whole
 * process.
 */
package xcrash.report;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The monitor's one background thread: tasks run in the order given, and a failing task is logged
 * without reaching the uncaught-exception handler.
 */
public class TaskExecutor {
    private static TaskExecutor instance;
    /**
     * The thread is a daemon, so a pending task never keeps the process from exiting. The
     * single-thread executor runs tasks in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SYMonitorCrash-task");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(final Runnable task) {
        executor.execute(() -> {
            // Only Exception is caught, so an Error thrown by a task still ends that worker
            // thread.
            try {
                task.run();
            } catch (Exception e) {
                Log.w("SYMonitorCrash", "task failed: " + e);
            }
        });
    }
}
