// Stand-in for the forked crash-capture library's log manager: lists and deletes the crash logs
// in the log dir that XCrash.init was given.
package xcrash;

import java.io.File;
import java.util.Arrays;

public class TombstoneManager {
    static volatile File logDir;

    public static File[] a() {
        File dir = logDir;
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(XCrash.LOG_SUFFIX));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static boolean deleteTombstone(String path) {
        return path != null && new File(path).delete();
    }
}
