/*
 * Checks each extended function id by calling it through the user interface and reading the
 * listener's line for that id. Each game has already passed the privacy screen. Each answer is
 * success, a space, then the message, such as true k1. Robolectric shadows supply installed
 * packages, permissions, memory and results from started activities, so each id can be driven down
 * both its success and failure path.
 */
package com.taldalia.sdk.extension.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.taldalia.example.GameActivity;
import com.taldalia.example.GameRun;
import com.taldalia.push.TaldaLiaPush;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.extension.plugin.activity.PrivacyActivity;
import com.taldalia.sdk.extension.plugin.debug.ExtFunctionMockDataHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every id that TaldaLiaPlugins takes, asked through the user's extendedFunctionInterface after init.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedFunctionsTest {

    private GameActivity game;
    private ShadowActivity shadow;

    /**
     * The launch intent carries a push payload (7002) and a shared text (8002).
     */
    @Before
    public void setUp() {
        // GameRun.start also agrees to the privacy screen, so init has succeeded before every
        // test.
        game = GameRun.start(new Intent().putExtra("push_data", "{\"p\":1}").putExtra(Intent.EXTRA_TEXT, "shared"));
        shadow = shadowOf(game);
    }

    private String call(int id, String data) {
        TaldaLiaSDK.getInstance().getUser().extendedFunctionInterface(game, id, data);
        // Runs work posted to the main looper first, so answers sent later on that thread are
        // logged before the read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the text after the id, such as true k1, or null when the id gave no answer.
        return GameRun.lastResult("onExtendedFunctionInterfaceResult " + id + " ");
    }

    @Test
    public void qqInstalledOrNot() {
        // Answers false until that package is installed on the shadow package manager.
        assertTrue(call(1006, "k").startsWith("false"));
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        assertTrue(call(1006, "k").startsWith("true"));
    }

    @Test
    public void qqGroupLinkOpenedOrFails() {
        assertEquals("true k1", call(1007, "k1"));
        // The key is placed, URL-encoded, inside the link that the started intent carries.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dk1",
                shadow.getNextStartedActivity().getDataString());
        // checkActivities(true) makes starting an intent that no activity handles throw, so the
        // same call now reports false.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(call(1007, "k1").startsWith("false"));
    }

    @Test
    public void otherAppStartedWhenInstalled() {
        assertTrue(call(1014, "com.other.game").startsWith("false"));
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        // The app needs a MAIN and LAUNCHER activity before 1014 can start it; the started intent
        // then names that component.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertEquals("true com.other.game", call(1014, "com.other.game"));
        assertEquals(main, shadow.getNextStartedActivity().getComponent());
    }

    @Test
    public void storeDetailPage() {
        assertEquals("true com.other.game", call(1021, "com.other.game"));
        assertEquals("market://details?id=com.other.game", shadow.getNextStartedActivity().getDataString());
        // Unresolved intents now fail and no store is registered, so 1021 reports false.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(call(1021, "com.other.game").startsWith("false"));
    }

    @Test
    public void privacyAndAgreementPages() {
        call(1026, "https://example.com/privacy");
        // Each intent is read right after its call because getNextStartedActivity takes that start
        // off the recorded list. Both ids open PrivacyActivity with the URL in privacy_url.
        Intent privacy = shadow.getNextStartedActivity();
        call(1027, "https://example.com/agreement");
        Intent agreement = shadow.getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://example.com/privacy", privacy.getStringExtra("privacy_url"));
        assertEquals(PrivacyActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("https://example.com/agreement", agreement.getStringExtra("privacy_url"));
    }

    @Test
    public void pushIdAliasAndTopics() throws Exception {
        assertEquals("true " + TaldaLiaPush.getInstance().getRegId(), call(1008, ""));
        assertEquals("true u1", call(7001, "u1"));
        assertEquals("true a,b", call(7003, "a,b"));
        // substring(5) strips true and its space, leaving the topics as a JSON array. The two
        // topics set by 7003 must both be in it, in any order.
        String topics = new JSONArray(call(7004, "").substring(5)).toString();
        assertTrue(topics.contains("\"a\"") && topics.contains("\"b\""));
    }

    @Test
    public void pushPayloadFromLaunchIntent() {
        assertEquals("true {\"p\":1}", call(7002, ""));
    }

    @Test
    public void packageInfo() throws Exception {
        // The same true-and-space prefix is stripped; the rest is JSON with the package name and a
        // versionCode.
        JSONObject json = new JSONObject(call(1009, "").substring(5));
        assertEquals(game.getPackageName(), json.getString("packageName"));
        assertTrue(json.has("versionCode"));
    }

    @Test
    public void deviceScore() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 2048 MiB in bytes; the answer gives 2048, so totalMemory is reported in MiB.
        // cpuCount matches the JVM's processor count.
        memory.totalMem = 2048L * 1024 * 1024;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject json = new JSONObject(call(1019, "").substring(5));
        assertEquals(Runtime.getRuntime().availableProcessors(), json.getInt("cpuCount"));
        assertEquals(2048, json.getInt("totalMemory"));
    }

    @Test
    public void subscriberIdNeedsPermission() {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234");
        // Without READ_PHONE_STATE the call fails, even though the telephony shadow has an id.
        assertTrue(call(10001, "").startsWith("false"));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("true 460001234", call(10001, ""));
    }

    @Test
    public void adLoadCheckShowOnce() {
        // The check id answers false before any ad is loaded. After 1040 loads c1 and 1041 answers
        // true, the check answers true, and 1042 succeeds once and then fails.
        assertEquals("false ", call(1141040, ""));
        assertEquals("true c1", call(1040, "c1"));
        assertEquals("true ", call(1041, "c1"));
        assertEquals("true ", call(1141040, ""));
        assertEquals("true c1", call(1042, "c1"));
        assertTrue(call(1042, "c1").startsWith("false"));
    }

    @Test
    public void apkInstallerAnswersWhenItReturns() throws Exception {
        // A missing file gives false.
        assertTrue(call(1043, "/no/such.apk").startsWith("false"));
        File apk = new File(game.getCacheDir(), "update.apk");
        // An empty file is enough for the installer intent to be started for result with the APK
        // MIME type.
        new FileOutputStream(apk).close();
        call(1043, apk.getPath());
        ShadowActivity.IntentForResult installer = shadow.getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        // The answer for 1043 comes only when that result is delivered, so lastResult is read
        // after receiveResult rather than from call.
        shadow.receiveResult(installer.intent, Activity.RESULT_OK, null);
        assertTrue(GameRun.lastResult("onExtendedFunctionInterfaceResult 1043 ").startsWith("true"));
    }

    @Test
    public void galleryPickOrCancel() {
        call(1048, "");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // The picked URI comes back as the message; a cancelled pick gives false.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        assertEquals("true content://images/1", GameRun.lastResult("onExtendedFunctionInterfaceResult 1048 "));
        call(1048, "");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(GameRun.lastResult("onExtendedFunctionInterfaceResult 1048 ").startsWith("false"));
    }

    @Test
    public void photoAsksCameraFirst() {
        call(1049, "");
        // 1049 first asks for a permission; the same request code is used for the second, denied
        // answer.
        int code = shadow.getLastRequestedPermission().requestCode;
        game.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The thumbnail in the data extra is saved, and the message after true is the path of an
        // existing file.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertTrue(new File(GameRun.lastResult("onExtendedFunctionInterfaceResult 1049 true ")).isFile());
        call(1049, "");
        game.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(GameRun.lastResult("onExtendedFunctionInterfaceResult 1049 ").startsWith("false"));
    }

    @Test
    public void resourcesSwitchFromChannelConfig() {
        // With no mock file loaded, 1051 answers true 1 from the channel config.
        assertEquals("true 1", call(1051, ""));
    }

    @Test
    public void clipboardWriteAndRead() {
        // Reading fails while the clipboard is empty; writing hi makes the next read give it back.
        assertTrue(call(1053, "").startsWith("false"));
        assertEquals("true hi", call(1052, "hi"));
        assertEquals("true hi", call(1053, ""));
    }

    @Test
    public void shareThroughChooser() {
        assertEquals("true hello", call(8001, "hello"));
        Intent chooser = shadow.getNextStartedActivity();
        // The text is wrapped in a chooser; the inner intent sits in EXTRA_INTENT with the text in
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextFromGameIntent() {
        assertEquals("true shared", call(8002, ""));
    }

    @Test
    public void crashMonitorMessageAndExpandJson() {
        // Both ids take JSON: text that does not parse gives false, and 9002 echoes the accepted
        // JSON as its message.
        assertEquals("true {\"k\":1}", call(9002, "{\"k\":1}"));
        assertTrue(call(9002, "bad").startsWith("false"));
        assertTrue(call(9001, "{\"type\":\"t\",\"subtype\":\"s\",\"message\":\"m\"}").startsWith("true"));
        assertTrue(call(9001, "bad").startsWith("false"));
    }

    @Test
    public void mockFileAnswersBeforeAndAfter() throws Exception {
        // handleExtendedFunction returns false for 4242 while no mock file is loaded.
        assertFalse(TaldaLiaPlugins.getInstance().handleExtendedFunction(game, 4242, ""));
        File apk = new File(game.getCacheDir(), "mock.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The mock file is packed as an asset in a zip, so an AssetManager pointed at that
            // path can read it.
            zip.putNextEntry(new ZipEntry("assets/taldalia_ext_mock.json"));
            // The before entry answers in place of the real handler, turning 1051's true 1 into
            // false mocked. The after entry gives 4242 the answer true late.
            zip.write("{\"before\":{\"1051\":{\"success\":false,\"msg\":\"mocked\"}},\"after\":{\"4242\":{\"success\":true,\"msg\":\"late\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        try {
            ExtFunctionMockDataHandler.init(new ContextWrapper(game) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            });
            assertEquals("false mocked", call(1051, ""));
            assertEquals("true late", call(4242, ""));
        } finally {
            // Re-initialised with the game's own assets so later tests are not answered by the
            // mock.
            ExtFunctionMockDataHandler.init(game);
        }
    }
}
