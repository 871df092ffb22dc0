/*
 * Drives one full play session against a local MonitorServer and prints what the server got on
 * each path. The server's address goes into ReportConfig before the game starts, so every request
 * the SDK makes afterwards targets it. Waiting is done by bounded polling rather than by asserting
 * at once.
 */
package com.taldalia.example;

import com.taldalia.sdk.IUser;
import com.taldalia.sdk.PayParams;
import com.taldalia.sdk.TaldaLiaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import monitor.MonitorServer;
import xcrash.report.ReportConfig;

/**
 * The example run (kept out of the default test run): the game starts, the player agrees to the
 * privacy terms, logs in, pays and asks an extended function; then the crash monitor starts (9000),
 * the game crashes on a thread and sends an error message (9001) to the local monitor server. The
 * log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Before
    public void printLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        MonitorServer server = new MonitorServer();
        ReportConfig.getInstance().setServerHost("127.0.0.1:" + server.getPort());
        GameActivity game = GameRun.start();
        IUser user = TaldaLiaSDK.getInstance().getUser();
        user.login();
        TaldaLiaSDK.getInstance().getPay().pay(new PayParams("order-1", 600, "gem_pack"));
        user.extendedFunctionInterface(game, 1009, "");

        user.extendedFunctionInterface(game, 9000, "");
        // Waits at most 100 × 100 ms, about ten seconds, for the 9000 result, so the crash below
        // happens after the monitor has started. On timeout the loop just ends.
        for (int i = 0; i < 100 && GameRun.lastResult("onExtendedFunctionInterfaceResult 9000 ") == null; i++) {
            Thread.sleep(100);
        }
        // The exception is left uncaught so it reaches the thread's uncaught-exception handler;
        // join makes sure it has been thrown before the 9001 call.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crash.start();
        crash.join();
        user.extendedFunctionInterface(game, 9001, "{\"type\":\"GAME\",\"subtype\":\"LOAD\",\"message\":\"level 3 failed\"}");
        // Stops as soon as both the CRASH and ERROR paths have at least one request, or after
        // about ten seconds.
        for (int i = 0; i < 100 && (server.received(MonitorServer.CRASH).isEmpty() || server.received(MonitorServer.ERROR).isEmpty()); i++) {
            Thread.sleep(100);
        }
        for (String path : new String[]{MonitorServer.INIT, MonitorServer.CRASH, MonitorServer.ERROR}) {
            System.out.println("monitor server " + path + ": " + server.received(path));
        }
        server.stop();
    }
}
