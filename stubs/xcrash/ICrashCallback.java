// Stand-in for the forked crash-capture library's callback: told the path of each log written.
package xcrash;

public interface ICrashCallback {
    void onCrash(String logPath, String emergency);
}
