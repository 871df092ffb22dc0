/*
 * Sends a JSON body by POST with HttpURLConnection and answers through exactly one callback call.
 * The map overload first converts its map with JSONObject, and read drains whichever stream
 * matches the status.
 */
package xcrash.report;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking JSON POST on the calling thread. A 2xx answer goes to onSuccess with its body, any other
 * answer or a transport error to onFailure.
 */
public class HttpClient {

    public interface HttpCallback {
        void onSuccess(String response);

        void onFailure(String message);
    }

    public static void post(String url, Map<String, ?> params, HttpCallback callback) {
        post(url, new JSONObject(params).toString(), callback);
    }

    public static void post(String url, String json, HttpCallback callback) {
        int code;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10 seconds; a timeout surfaces as an
            // IOException and therefore as onFailure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null, in which case read
            // gives an empty string. Example: a 404 with body "nf" yields onFailure("HTTP 404
            // nf").
            body = read(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            callback.onFailure(e.toString());
            return;
        }
        // The callback runs outside the try, so an exception from onSuccess or onFailure is not
        // caught here and the callback is never called twice.
        if (code / 100 == 2) {
            callback.onSuccess(body);
        } else {
            callback.onFailure("HTTP " + code + " " + body);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            // read returns -1 at end of stream, which ends the loop; the bytes are decoded as
            // UTF-8 only once at the end, so multibyte characters split across buffers stay
            // intact.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }
}
