// Stand-in for the forked crash-capture library's log parser: reads the log format XCrash writes
// (header lines "key: value", then sections "name:" up to a blank line) into a map.
package xcrash;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class TombstoneParser {

    /**
     * A later section or header of the same name replaces an earlier one; emergency, when given,
     * is kept under "emergency".
     */
    public static Map<String, String> parse(String logPath, String emergency) throws IOException {
        Map<String, String> infos = new LinkedHashMap<>();
        String text = new String(Files.readAllBytes(Paths.get(logPath)), StandardCharsets.UTF_8);
        String section = null;
        StringBuilder content = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (section != null) {
                if (line.trim().isEmpty()) {
                    infos.put(section, content.toString());
                    section = null;
                } else {
                    content.append(content.length() > 0 ? "\n" : "").append(line);
                }
            } else if (line.endsWith(":") && !line.contains(": ")) {
                section = line.substring(0, line.length() - 1);
                content.setLength(0);
            } else if (line.indexOf(": ") > 0) {
                infos.put(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
            }
        }
        if (section != null) {
            infos.put(section, content.toString());
        }
        if (emergency != null) {
            infos.put("emergency", emergency);
        }
        return infos;
    }
}
