/*
 * Bounded, ordered history of activity events; every access, including creation, is synchronized.
 */
package xcrash.report;

import org.json.JSONArray;

import java.util.LinkedList;

/**
 * Keeps the latest activity records ("resume com.example.GameActivity") for crash reports.
 */
public class ActivityStateRecorder {
    private static final int MAX_RECORDS = 20;
    private static ActivityStateRecorder instance;
    private final LinkedList<String> records = new LinkedList<>();

    public static synchronized ActivityStateRecorder getInstance() {
        if (instance == null) {
            instance = new ActivityStateRecorder();
        }
        return instance;
    }

    public synchronized void record(String state, String className) {
        records.add(state + " " + className);
        // Holds at most 20 entries: adding the 21st drops the oldest, so the list always shows the
        // latest 20 events.
        if (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }

    public synchronized JSONArray toJson() {
        // A snapshot array, oldest first, taken under the lock.
        return new JSONArray(records);
    }
}
