/*
 * Runs the SDK end to end under Robolectric through GameActivity and GameRun. It checks effects
 * only from outside: the listener's log lines, other components' log tags, started intents, killed
 * processes and events from EventHandler. Several tests first reset static fields or shared
 * preferences so they start from the state of a fresh process.
 */
package com.taldalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Process;

import com.taldalia.example.GameActivity;
import com.taldalia.example.GameRun;
import com.taldalia.gameguard.GameGuard;
import com.taldalia.gameguard.GuardCb;
import com.taldalia.sdk.extension.plugin.activity.PrivacyActivity;
import com.taldalia.sdk.verify.UToken;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's jobs as the game drives them: start, init with privacy, login, pay, exit, age, channel
 * queries, lifecycle, application proxies and GameGuard.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * True if any entry under the tag, old or new, starts with prefix; unlike GameRun.lastResult,
     * it does not look only at the latest match.
     */
    private static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new process: statics that a process would start with.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds fields declared on that class only, not on its superclasses.
        // setAccessible lets a private static be written, and the null target is what a static
        // field takes.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<Integer> recordEvents() {
        final List<Integer> events = new ArrayList<>();
        // The listener stays registered on the shared EventHandler and records every event type in
        // arrival order; the returned list fills as events come.
        EventHandler.getInstance().addListener(new IEventListener() {
            @Override
            public void onEvent(Context context, int eventType, boolean success, String msg, Object obj) {
                events.add(eventType);
            }
        });
        return events;
    }

    @Test
    public void appStartReadsConfigAndSendsForegroundAndBackgroundEvents() throws Exception {
        // Both checks pass before any activity exists, so the channel config is read and its
        // platform init logged when the application is created.
        assertEquals("2882303761500000001", TaldaLiaSDK.getInstance().getChannelInfo().getString("Mi_AppId"));
        assertTrue(logged("TaldaLiaSDK", "miCommplatformInit..."));
        // Set to zero as in a new process, so the start below is seen as the first activity and
        // gives 991010.
        setStatic(TaldaLiaApplication.class, "activityCount", 0);
        List<Integer> events = recordEvents();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(events.contains(991010));
        assertFalse(events.contains(991009));
        // 991009 is absent after setup and present once the game is paused and stopped.
        game.pause().stop();
        assertTrue(events.contains(991009));
    }

    @Test
    public void agreeingToPrivacyGivesInitSuccess() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        PrivacyActivity privacy = GameRun.privacyScreen(game.get());
        assertNotNull(privacy);
        // There is no init result before the player answers the privacy screen.
        assertNull(GameRun.lastResult("onResult "));
        GameRun.tap(privacy, "同意");
        assertEquals("1 init success", GameRun.lastResult("onResult "));
        assertTrue(privacy.isFinishing());
        // Agreeing also registers push with the app id from the channel config, so a registration
        // id exists.
        assertNotNull(MiPushClient.getRegId(game.get()));
        assertTrue(logged("MiPushClient", "registerPush appId=2882303761500000001"));
    }

    @Test
    public void disagreeingGivesNoResultAndTheScreenComesBackAfterAPause() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        PrivacyActivity privacy = GameRun.privacyScreen(game.get());
        // Cleared so the later privacyScreen call can only find a screen started after this point.
        shadowOf(game.get()).clearNextStartedActivities();
        // The game is paused while the screen is up. After disagreeing and resuming, the screen is
        // started again and no init result has been sent.
        game.pause();
        GameRun.tap(privacy, "不同意");
        assertTrue(privacy.isFinishing());
        assertNull(GameRun.lastResult("onResult "));
        game.resume();
        assertNotNull(GameRun.privacyScreen(game.get()));
    }

    @Test
    public void playerWhoAgreedBeforeGetsInitSuccessOncePerProcessWithoutTheScreen() throws Exception {
        // agreementSent set to false plus a stored agreement reproduce a returning player in a new
        // process.
        setStatic(PrivacyActivity.class, "agreementSent", false);
        RuntimeEnvironment.getApplication().getSharedPreferences("taldalia_sdk", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertNull(GameRun.privacyScreen(game.get()));
        assertEquals("1 init success", GameRun.lastResult("onResult "));
        // With the log cleared, any onResult now would be a second init result; the pause and
        // resume must not give one.
        ShadowLog.clear();
        game.pause().resume();
        assertNull(GameRun.lastResult("onResult "));
    }

    @Test
    public void loginAfterInitGivesChannelUidAndSession() throws Exception {
        // start taps agree first, so init has succeeded before login.
        GameRun.start();
        TaldaLiaSDK.getInstance().getUser().login();
        JSONObject login = new JSONObject(GameRun.lastResult("onLoginResult "));
        assertEquals(101, login.getInt("channelId"));
        assertFalse(login.getString("uid").isEmpty());
        assertFalse(login.getString("session").isEmpty());
    }

    @Test
    public void loginBeforeTheAgreementGivesLoginFail() {
        // setup without tapping leaves the agreement unanswered, so login reports -102 through
        // onResult and never calls onLoginResult.
        Robolectric.buildActivity(GameActivity.class).setup();
        TaldaLiaSDK.getInstance().getUser().login();
        assertNull(GameRun.lastResult("onLoginResult "));
        assertEquals("-102 login fail", GameRun.lastResult("onResult "));
    }

    @Test
    public void authResultSendsTheTokenAndSetsThePushAlias() {
        GameRun.start();
        final List<Object> tokens = new ArrayList<>();
        EventHandler.getInstance().addListener(new IEventListener() {
            @Override
            public void onEvent(Context context, int eventType, boolean success, String msg, Object obj) {
                if (eventType == 991001) {
                    tokens.add(obj);
                }
            }
        });
        UToken token = new UToken("u42", "{}");
        TaldaLiaSDK.getInstance().onAuthResult(token);
        // assertSame shows event 991001 carries the very UToken passed in. Its uid also becomes
        // the only push alias.
        assertSame(token, tokens.get(0));
        assertEquals("[u42]", MiPushClient.getAllAlias(TaldaLiaSDK.getInstance().getApplication()).toString());
    }

    @Test
    public void queryAgeFollowsTheTokensAdultField() {
        GameRun.start();
        // Each pair is the token's adult value and the age queryAge must report. For example, 406
        // gives 18, 408 gives 1 and 409 gives -1.
        int[][] cases = {{406, 18}, {407, 18}, {408, 1}, {409, -1}};
        for (int[] c : cases) {
            TaldaLiaSDK.getInstance().onAuthResult(new UToken("u1", "{\"adult\":" + c[0] + "}"));
            TaldaLiaSDK.getInstance().getUser().queryAge(0);
            assertEquals(String.valueOf(c[1]), GameRun.lastResult("onQueryAgeResult "));
        }
        // Cleared because lastResult would otherwise find the age from the last case; a token
        // without adult gives no age callback at all.
        ShadowLog.clear();
        TaldaLiaSDK.getInstance().onAuthResult(new UToken("u1", "{}"));
        TaldaLiaSDK.getInstance().getUser().queryAge(0);
        assertNull(GameRun.lastResult("onQueryAgeResult "));
    }

    @Test
    public void switchLoginAndExit() {
        GameActivity game = GameRun.start();
        TaldaLiaSDK.getInstance().getUser().switchLogin();
        assertNotNull(GameRun.lastResult("onSwitchAccount"));
        // Cleared so wasKilled can only be true because exit killed this process; exit also
        // finishes the game activity.
        ShadowProcess.clearKilledProcesses();
        TaldaLiaSDK.getInstance().getUser().exit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing());
    }

    @Test
    public void payReachesTheMiStandInAndGivesItsResult() {
        GameRun.start();
        TaldaLiaSDK.getInstance().getPay().pay(new PayParams("o1", 600, "e"));
        // The 600 passed to pay is logged as amount=6, so the amount reaches the channel divided
        // by 100. The channel's code -18003 comes back to the game as -18003 pay fail.
        assertTrue(logged("MiCommplatform", "miUniPay cpOrderId=o1 amount=6 cpUserInfo=e code=-18003"));
        assertEquals("-18003 pay fail", GameRun.lastResult("onResult "));
    }

    @Test
    public void channelQueries() {
        GameActivity game = GameRun.start();
        IUser user = TaldaLiaSDK.getInstance().getUser();
        // These values come from the channel config. switchLogin is supported, but neither the
        // user nor the pay object reports pay as supported.
        assertEquals("101", user.getCurrChannel(game));
        assertEquals("1", user.getSubChannel(game));
        assertEquals("xiaomi", user.getChannelDealer(game));
        assertTrue(user.isSupportMethod("switchLogin"));
        assertFalse(user.isSupportMethod("pay"));
        assertFalse(TaldaLiaSDK.getInstance().getPay().isSupportMethod("pay"));
    }

    @Test
    public void lifecycleReachesTheChannelCallback() {
        GameRun.start();
        // Cleared so the checks see only the second lifecycle pass below.
        ShadowLog.clear();
        GameRun.controller.pause().stop().restart().start().resume();
        // Each forwarded lifecycle call reaches the channel, which logs under TaldaLiaSDK.
        assertTrue(logged("TaldaLiaSDK", "onStart: t"));
        assertTrue(logged("TaldaLiaSDK", "onResume..."));
        assertTrue(logged("TaldaLiaSDK", "onRestart..."));
    }

    @Test
    public void applicationProxiesFallBackToThePlatform() {
        // The test application is a TaldaLiaApplication; these calls must not throw and must still
        // return platform resources and services.
        TaldaLiaApplication app = (TaldaLiaApplication) RuntimeEnvironment.getApplication();
        app.onConfigurationChanged(new Configuration());
        app.onTerminate();
        assertNotNull(app.getResources());
        assertNotNull(app.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    @Test
    public void gameGuardInitAndRiskControlData() {
        final List<Boolean> results = new ArrayList<>();
        GuardCb cb = new GuardCb() {
            @Override
            public void onMsg(boolean result) {
                results.add(result);
            }
        };
        // UnityPlayer.currentActivity is filled before init. The callback then gets true for key k
        // and false for an empty key, in call order.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GameGuard.init("k", cb);
        GameGuard.init("", cb);
        assertEquals("[true, false]", results.toString());
        GameGuard.dataAcquisition("g1");
        GameGuard.setDomainName("d.example");
        GameGuard.setRoleInfo("a", "r", "n", "s", "1", "{}");
        // unDataAcquisition logs the game id and domain given by the earlier calls, so it comes
        // after them.
        GameGuard.unDataAcquisition();
        assertTrue(logged("SYRiskControl", "dataAcquisition gameId=g1"));
        assertTrue(logged("SYRiskControl", "setRoleInfo [a, r, n, s, 1, {}]"));
        assertTrue(logged("SYRiskControl", "unDataAcquisition gameId=g1 domain=d.example"));
    }

    @Test
    public void extendedFunction8OpensTheMiStore() {
        GameActivity game = GameRun.start();
        // A market activity with an ACTION_VIEW, DEFAULT and market-scheme filter is registered so
        // the store intent resolves. Function 8 then opens this app's own detail page in that
        // package.
        ComponentName market = new ComponentName("com.xiaomi.market", "com.xiaomi.market.Detail");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(market, filter);
        TaldaLiaSDK.getInstance().getUser().extendedFunctionInterface(game, 8, "");
        assertTrue(GameRun.lastResult("onExtendedFunctionInterfaceResult 8 ").startsWith("true"));
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.taldalia.sdk", store.getDataString());
        assertEquals("com.xiaomi.market", store.getPackage());
    }
}
