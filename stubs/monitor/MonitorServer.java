// Stand-in for the crash monitor's report server: HTTPS on 127.0.0.1 with a self-signed key
// (made by the JDK's keytool) that it installs as HttpsURLConnection's default, for runs and
// tests. Point the SDK at it with ReportConfig.getInstance().setServerHost("127.0.0.1:" + port).
package monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MonitorServer {
    public static final String INIT = "/exception/init";
    public static final String CRASH = "/exception/crash-report";
    public static final String ERROR = "/exception/error-report";
    public static final String ANR = "/exception/anr-report";

    private final HttpsServer server;
    private final Map<String, List<String>> received = new HashMap<>();
    private String permissions;
    private int initCode;
    private boolean initData;
    private int reportCode;

    /** Starts on a free port, allowing every report with a time_interval of 1 s. */
    public MonitorServer() throws Exception {
        SSLContext ssl = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/exception/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        permit(true, true, true, 1);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Init answers code 0 with these permissions (time_interval in seconds). */
    public synchronized void permit(boolean error, boolean crash, boolean anr, long timeInterval) {
        permissions = "{\"is_allow_error_report\":" + (error ? 1 : 0) + ",\"is_allow_crash_report\":" + (crash ? 1 : 0)
                + ",\"is_allow_anr_report\":" + (anr ? 1 : 0) + ",\"time_interval\":" + timeInterval
                + ",\"is_allow_screenshot\":0,\"screenshot_num\":0,\"screenshot_cd\":0,\"cos\":{\"bucket\":\"local\"}}";
        answerInit(0, true);
    }

    /** Init answers this code, with the permissions as data or without data. */
    public synchronized void answerInit(int code, boolean withData) {
        initCode = code;
        initData = withData;
    }

    /** The three report paths answer this code (0 at first). */
    public synchronized void answerReports(int code) {
        reportCode = code;
    }

    /** The bodies received on a path, oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized void clear() {
        received.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            received.computeIfAbsent(path, key -> new ArrayList<>()).add(body);
            if (INIT.equals(path)) {
                answer = "{\"code\":" + initCode + (initData ? ",\"data\":" + permissions : "") + "}";
            } else if (CRASH.equals(path) || ERROR.equals(path) || ANR.equals(path)) {
                answer = "{\"code\":" + reportCode + "}";
            } else {
                answer = null;
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("monitor", ".p12");
        store.delete();
        String password = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "monitor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } finally {
            store.delete();
        }
    }
}
