package xcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sywl.tools.ApplicationInformationUtils;
import com.taldalia.example.GameActivity;
import com.taldalia.example.GameRun;
import com.taldalia.sdk.EventHandler;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.verify.UToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import monitor.MonitorServer;
import xcrash.report.ReportConfig;
import xcrash.report.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitorTest {
    private static final String ERROR_JSON = "{\"type\":\"T\",\"subtype\":\"S\",\"message\":\"M\"}";
    private static MonitorServer server;
    private static volatile Throwable handedOn;
    private GameActivity activity;
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new MonitorServer();
        }
        server.permit(true, true, true, 1);
        server.answerReports(0);
        ReportConfig.getInstance().setServerHost("127.0.0.1:" + server.getPort());
        // The crash handler hands on to this, so a test thread's crash does not reach JUnit.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn = error);
        activity = GameRun.start();
        server.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    @Test
    public void initAnswersWithTheServersErrorSwitch() throws Exception {
        assertEquals("true {\"logPath\":\"\",\"errorSwitch\":true}", init());
        assertEquals("true true true true", flags());
        server.permit(false, true, true, 1);
        assertEquals("true {\"logPath\":\"\",\"errorSwitch\":false}", init());
        assertEquals("true false true true", flags());
    }

    @Test
    public void failedInitGivesNoAnswer() throws Exception {
        init();
        server.answerInit(5, true);
        assertNull(init());
        assertEquals("other codes keep the flags", "true true true true", flags());
        server.answerInit(8001, true);
        assertNull(init());
        assertEquals("false false false false", flags());
        server.permit(true, true, true, 1);
        init();
        server.answerInit(0, false);
        assertNull(init());
        assertEquals("false false false false", flags());
        init();
        ReportConfig.getInstance().setServerHost("127.0.0.1:1");
        assertNull(init());
        assertEquals("false false false false", flags());
    }

    @Test
    public void javaCrashIsLoggedAndReported() throws Exception {
        init();
        crashOnThread();
        JSONObject report = new JSONObject(server.received(MonitorServer.CRASH).get(0));
        assertTrue(report.getString("java stacktrace").startsWith("java.lang.IllegalStateException: boom"));
        String devStr = new JSONObject(report.getString("expend_data")).getString("server_dev_str");
        assertEquals(ApplicationInformationUtils.getInstance().getDevStr(activity), devStr);
        assertFalse(devStr.isEmpty());
        assertEquals("deleted on code 0", 0, TombstoneManager.a().length);
        assertEquals("boom", handedOn.getMessage());

        server.answerReports(1);
        crashOnThread();
        assertEquals(2, server.received(MonitorServer.CRASH).size());
        File[] kept = TombstoneManager.a();
        assertEquals(1, kept.length);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), kept[0].getParentFile());
    }

    @Test
    public void leftoverANRLogIsSentAndDeleted() throws Exception {
        File sent = leftoverANRLog("tombstone_1_anr.xcrash");
        init();
        JSONObject report = new JSONObject(await(MonitorServer.ANR, 1).get(0));
        assertEquals("10", report.getString("singular_type"));
        assertEquals("--- \"main\"\n    at game.Loop.run(Loop.java:7)", report.getString("message"));
        assertFalse(sent.exists());

        server.permit(true, true, false, 1);
        File unsent = leftoverANRLog("tombstone_2_anr.xcrash");
        init();
        for (int i = 0; i < 100 && unsent.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(unsent.exists());
        drain();
        Thread.sleep(1500);
        assertEquals(1, server.received(MonitorServer.ANR).size());
    }

    @Test
    public void errorMessageIsSentAndASecondWhilePendingIsDropped() throws Exception {
        init();
        extended(9001, ERROR_JSON);
        extended(9001, "{\"type\":\"T2\",\"subtype\":\"S\",\"message\":\"M2\"}");
        JSONObject report = new JSONObject(await(MonitorServer.ERROR, 1).get(0));
        assertEquals("T S M", report.getString("type") + " " + report.getString("subtype") + " " + report.getString("message"));
        Thread.sleep(1500);
        assertEquals(1, server.received(MonitorServer.ERROR).size());

        server.permit(false, true, true, 1);
        init();
        extended(9001, ERROR_JSON);
        drain();
        Thread.sleep(1500);
        assertEquals(1, server.received(MonitorServer.ERROR).size());
    }

    @Test
    public void accountAndExpandJsonShowInReports() throws Exception {
        init();
        TaldaLiaSDK.getInstance().onAuthResult(new UToken("uid1", "{}"));
        EventHandler.getInstance().onEvent(activity, 991002, true, "{\"a\":1}", null);
        extended(9002, "{\"b\":2}");
        EventHandler.getInstance().onEvent(activity, 991002, true, "{\"c\":3}", null);
        assertFalse(SYMonitorCrash.getInstance().setExpandJson("[1]", 0));
        extended(9001, ERROR_JSON);
        JSONObject report = new JSONObject(await(MonitorServer.ERROR, 1).get(0));
        assertEquals("uid1", report.getString("account_id"));
        assertEquals("{\"b\":2,\"c\":3}", report.getJSONObject("expand_json").toString());
    }

    @Test
    public void crashReportCarriesActivityRecords() throws Exception {
        init();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        crashOnThread();
        String records = new JSONObject(server.received(MonitorServer.CRASH).get(0)).getJSONArray("activity_records").toString();
        String expected = "";
        for (String state : new String[]{"create", "start", "resume", "pause", "stop"}) {
            expected += ",\"" + state + " android.app.Activity\"";
        }
        assertTrue(records, records.endsWith(expected.substring(1) + "]"));
    }

    /** Asks 9000 and waits for init to finish; returns its answer, or null when there is none. */
    private String init() throws Exception {
        ShadowLog.clear();
        extended(9000, "");
        return GameRun.lastResult("onExtendedFunctionInterfaceResult 9000 ");
    }

    private void extended(int id, String data) throws Exception {
        TaldaLiaSDK.getInstance().getUser().extendedFunctionInterface(activity, id, data);
        drain();
    }

    /** Runs the main looper and waits for what TaskExecutor has queued so far. */
    private static void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> await(String path, int count) throws Exception {
        for (int i = 0; i < 100 && server.received(path).size() < count; i++) {
            Thread.sleep(100);
        }
        return server.received(path);
    }

    private static String flags() {
        ReportConfig config = ReportConfig.getInstance();
        return config.isInitialized() + " " + config.isErrorReportAllowed() + " " + config.isCrashReportAllowed()
                + " " + config.isAnrReportAllowed();
    }

    private static void crashOnThread() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        drain();
    }

    private static File leftoverANRLog(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("crash type: anr\n\nother threads:\n--- \"main\"\n    at game.Loop.run(Loop.java:7)\n\n");
        }
        return file;
    }
}
