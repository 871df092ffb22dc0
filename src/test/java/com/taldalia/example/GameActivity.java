/*
 * Plays the part of a game's main activity. It starts TaldaLiaSDK with a listener that writes
 * every callback to the log under the tag GameActivity, and it passes each activity callback on to
 * the SDK singleton. The log lines are the only output: GameRun.lastResult and the tests read them
 * back by prefix, so their format must stay as written.
 */
package com.taldalia.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.taldalia.sdk.ITaldaLiaSDKListener;
import com.taldalia.sdk.TaldaLiaSDK;

/**
 * The game's part: starts the SDK, forwards the activity's calls and logs each result.
 */
public class GameActivity extends Activity {
    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init is called after super.onCreate and before the SDK's own onCreate, so the listener
        // is in place first.
        TaldaLiaSDK.getInstance().init(this, new ITaldaLiaSDKListener() {
            @Override
            public void onResult(int code, String msg) {
                // Each line is the callback name, a space, then the arguments joined by spaces.
                // For example, code 1 with msg init success gives onResult 1 init success, which
                // lastResult with prefix onResult and a space turns into 1 init success.
                Log.d(TAG, "onResult " + code + " " + msg);
            }

            @Override
            public void onLoginResult(String result) {
                Log.d(TAG, "onLoginResult " + result);
            }

            @Override
            public void onSwitchAccount() {
                // There are no arguments, so the line is just the name, and lastResult with that
                // name as prefix gives an empty string rather than null.
                Log.d(TAG, "onSwitchAccount");
            }

            @Override
            public void onQueryAgeResult(int age) {
                Log.d(TAG, "onQueryAgeResult " + age);
            }

            @Override
            public void onExtendedFunctionInterfaceResult(int funcId, boolean success, String msg) {
                // Tests match on the prefix including the function id, such as
                // onExtendedFunctionInterfaceResult 9000 and a space, and read the rest as success
                // then message.
                Log.d(TAG, "onExtendedFunctionInterfaceResult " + funcId + " " + success + " " + msg);
            }
        });
        TaldaLiaSDK.getInstance().onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Every forwarder calls the platform method first and the SDK second, so the SDK sees the
        // activity already in its new state.
        super.onStart();
        TaldaLiaSDK.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TaldaLiaSDK.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaldaLiaSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TaldaLiaSDK.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TaldaLiaSDK.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaldaLiaSDK.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TaldaLiaSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TaldaLiaSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TaldaLiaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TaldaLiaSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed may finish the activity before the SDK is told.
        super.onBackPressed();
        TaldaLiaSDK.getInstance().onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        TaldaLiaSDK.getInstance().onWindowFocusChanged(hasFocus);
    }
}
