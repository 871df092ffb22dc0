/*
 * A do-nothing base for the activity calls. TaldaLiaSDK holds one of these by default and forwards
 * each game activity callback to whichever adapter setActivityCallback installed last, so a
 * channel subclass overrides only the calls it needs.
 */
package com.taldalia.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game activity's calls that TaldaLiaSDK hands on; a channel overrides those it needs.
 */
public class ActivityCallbackAdapter {
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * TaldaLiaSDK never calls this no-argument onCreate; it forwards only onCreate(Bundle).
     */
    public void onCreate() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
    }

    public void onBackPressed() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
