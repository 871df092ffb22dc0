package com.taldalia.example;

import com.taldalia.sdk.PayParams;
import com.taldalia.sdk.TaldaLiaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example run (kept out of the default test run): the game starts, the player agrees to the
 * privacy terms, logs in, pays and asks one extended function; the log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Before
    public void printLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() {
        GameActivity game = GameRun.start();
        TaldaLiaSDK.getInstance().getUser().login();
        TaldaLiaSDK.getInstance().getPay().pay(new PayParams("order-1", 600, "gem_pack"));
        TaldaLiaSDK.getInstance().getUser().extendedFunctionInterface(game, 1009, "");
    }
}
