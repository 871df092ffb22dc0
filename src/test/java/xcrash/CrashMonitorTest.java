/*
 * Runs the SDK's crash monitor under Robolectric against one local MonitorServer and checks what
 * reaches that server. Each test starts the game through GameRun and calls SDK functions by id
 * through extendedFunctionInterface (9000 is init). It then settles the queued work with drain and
 * polls the server with await. init reads the init answer from the log, and flags reads
 * ReportConfig's four switches. leftoverLog plants log files in XCrash's log directory as if an
 * earlier run had crashed. The server's switches and answer codes outlive a test, so setUp puts
 * them back before each one.
 */
package xcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taldalia.example.GameActivity;
import com.taldalia.example.GameRun;
import com.taldalia.sdk.EventHandler;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.verify.UToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * An ANR log whose "other threads" part holds only the main thread; the report's message is
     * that block without its trailing blank line.
     */
    private static final String ANR_LOG = "crash type: anr\n\nother threads:\n--- \"main\"\n    at game.Loop.run(Loop.java:7)\n\n";
    private static final String ERROR_JSON = "{\"type\":\"T\",\"subtype\":\"S\",\"message\":\"M\"}";
    /**
     * One server serves the whole run: its constructor makes a key and installs it as the default
     * socket factory, so setUp builds it only once.
     */
    private static MonitorServer server;
    /**
     * Written on the crashed thread by the default handler and read by the test after join.
     */
    private static volatile Throwable handedOn;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new MonitorServer();
            // xCrash hands on to this, so a test thread's crash does not reach JUnit.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn = error);
        }
        // Tests change the permissions and the report code, so each test starts from everything
        // allowed, a 1 s interval and code 0.
        server.permit(true, true, true, 1);
        server.answerReports(0);
        ReportConfig.getInstance().setServerHost("127.0.0.1:" + server.getPort());
        activity = GameRun.start();
        // Drops what the start sent, so counts in a test cover only that test's own reports.
        server.clear();
    }

    @Test
    public void initAnswersWithTheServersErrorSwitch() throws Exception {
        // errorSwitch in the answer follows is_allow_error_report; flags reads initialized, error,
        // crash and anr in that order.
        assertEquals("true {\"logPath\":\"\",\"errorSwitch\":true}", init());
        assertEquals("true true true true", flags());
        server.permit(false, true, true, 1);
        assertEquals("true {\"logPath\":\"\",\"errorSwitch\":false}", init());
        assertEquals("true false true true", flags());
    }

    @Test
    public void failedInitGivesNoAnswer() throws Exception {
        init();
        // Any failing code gives no answer, but code 5 leaves the flags as they were.
        server.answerInit(5, true);
        assertNull(init());
        assertEquals("other codes keep the flags", "true true true true", flags());
        // 8001, unlike 5, clears every flag, initialized included.
        server.answerInit(8001, true);
        assertNull(init());
        assertEquals("false false false false", flags());
        server.permit(true, true, true, 1);
        init();
        // Code 0 without data also counts as a failure and clears the flags.
        server.answerInit(0, false);
        assertNull(init());
        assertEquals("false false false false", flags());
        init();
        // A host the connection cannot reach fails the same way.
        ReportConfig.getInstance().setServerHost("127.0.0.1:1");
        assertNull(init());
        assertEquals("false false false false", flags());
    }

    /** xCrash hands the handler back after the first crash it logs, so a run has one Java crash. */
    @Test
    public void javaCrashIsLoggedAndReportedWithActivityRecords() throws Exception {
        init();
        // Takes a plain Activity from create to stop before the crash, so its five records come
        // last in activity_records.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        // The crash handling finishes on TaskExecutor and the main looper, and drain waits for
        // both before the server is polled.
        drain();
        JSONObject report = new JSONObject(await(MonitorServer.CRASH, 1).get(0));
        assertTrue(report.getString("java stacktrace").startsWith("java.lang.IllegalStateException: boom"));
        assertFalse(new JSONObject(report.getString("expend_data")).getString("server_dev_str").isEmpty());
        String records = report.getJSONArray("activity_records").toString();
        String expected = "";
        // Builds ,"create android.app.Activity",…,"stop android.app.Activity"; substring(1) drops
        // the first comma and "]" closes the array, and endsWith is used because the game's own
        // records come first.
        for (String state : new String[]{"create", "start", "resume", "pause", "stop"}) {
            expected += ",\"" + state + " android.app.Activity\"";
        }
        assertTrue(records, records.endsWith(expected.substring(1) + "]"));
        // The server answered 0, so the tombstone that was sent has been deleted.
        assertEquals("deleted on code 0", 0, TombstoneManager.getAllTombstones().length);
        // xCrash passed the crash on to the default handler that setUp installed.
        assertEquals("boom", handedOn.getMessage());

        // With code 1, sent logs are kept: the planted log goes out on the next init, which with
        // the first crash makes two bodies, yet it stays on disk.
        server.answerReports(1);
        File kept = leftoverLog("tombstone_2.java.xcrash", "java stacktrace:\njava.lang.IllegalStateException: again\n\n");
        init();
        assertEquals(2, await(MonitorServer.CRASH, 2).size());
        assertTrue(kept.exists());
    }

    @Test
    public void leftoverANRLogIsSentAndDeleted() throws Exception {
        init();
        File sent = leftoverLog("tombstone_1.anr.xcrash", ANR_LOG);
        init();
        JSONObject report = new JSONObject(await(MonitorServer.ANR, 1).get(0));
        assertEquals("10", report.getString("singular_type"));
        assertEquals("--- \"main\"\n    at game.Loop.run(Loop.java:7)\n", report.getString("message"));
        assertFalse(sent.exists());

        server.permit(true, true, false, 1);
        File unsent = leftoverLog("tombstone_2.anr.xcrash", ANR_LOG);
        init();
        // The file is deleted off the test thread, so this polls for up to 10 s; it goes even
        // though ANR reports are not allowed.
        for (int i = 0; i < 100 && unsent.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(unsent.exists());
        drain();
        // Waits past the 1 s time_interval so that a late send would have shown up; the single
        // body is still tombstone_1's.
        Thread.sleep(1500);
        assertEquals(1, server.received(MonitorServer.ANR).size());
    }

    @Test
    public void errorMessageIsSentAndASecondWhilePendingIsDropped() throws Exception {
        init();
        extended(9001, ERROR_JSON);
        // This second message arrives while the first is still pending, and it is dropped.
        extended(9001, "{\"type\":\"T2\",\"subtype\":\"S\",\"message\":\"M2\"}");
        JSONObject report = new JSONObject(await(MonitorServer.ERROR, 1).get(0));
        assertEquals("T S M", report.getString("type") + " " + report.getString("subtype") + " " + report.getString("message"));
        Thread.sleep(1500);
        assertEquals(1, server.received(MonitorServer.ERROR).size());

        // With errors not allowed the message is never sent; the count stays at the earlier body
        // because the server was not cleared.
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
        // A JSON array is refused and leaves the stored data as it was.
        assertFalse(SYMonitorCrash.getInstance().setExpandJson("[1]", 0));
        extended(9001, ERROR_JSON);
        JSONObject report = new JSONObject(await(MonitorServer.ERROR, 1).get(0));
        assertEquals("uid1", report.getString("account_id"));
        // The expected object shows that 9002 replaced the earlier {"a":1} and that the later
        // event added its key to it.
        assertEquals("{\"b\":2,\"c\":3}", report.getJSONObject("expand_json").toString());
    }

    /** Asks 9000 and waits for init to finish; returns its answer, or null when there is none. */
    private String init() throws Exception {
        // Clearing first keeps an earlier init's answer from being read as this one's.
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
        // Idles the main looper, then queues a latch behind TaskExecutor's tasks and waits up to
        // 10 s for it; the second idle runs main-thread work those tasks left.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 100 ms for up to 10 s until count bodies have arrived on path, then returns
     * whatever is there, so a short list fails the caller's check.
     */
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

    /**
     * Writes the file where XCrash keeps its logs, as if an earlier run had left it behind.
     */
    private static File leftoverLog(String name, String text) throws Exception {
        File file = new File(XCrash.getLogDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }
}
