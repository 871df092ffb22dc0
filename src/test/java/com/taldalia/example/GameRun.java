/*
 * Lets tests start GameActivity under Robolectric the way a player would, get past the privacy
 * screen, press buttons by their text and read back the listener's log lines. controller keeps the
 * last game started, so tests can drive its lifecycle later.
 */
package com.taldalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taldalia.sdk.extension.plugin.activity.PrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Test helper: starts the game as a player would and reads what its listener logged.
 */
public class GameRun {
    public static ActivityController<GameActivity> controller;

    public static GameActivity start() {
        return start(new Intent());
    }

    /**
     * Starts the game with the launch intent and taps 同意 on the privacy screen that opens.
     */
    public static GameActivity start(Intent intent) {
        // setup runs create, start and resume. The privacy screen the game starts is only
        // recorded, so privacyScreen builds and sets it up by hand.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        PrivacyActivity privacy = privacyScreen(controller.get());
        if (privacy != null) {
            tap(privacy, "同意");
        }
        // Drops any other recorded starts, so a test's later getNextStartedActivity sees only what
        // its own calls opened.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * The privacy screen that the game started last, or null.
     */
    public static PrivacyActivity privacyScreen(Activity game) {
        // Takes the intent off the recorded list, so a second call sees the next start, not this
        // one again.
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null || !PrivacyActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        return Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
    }

    public static void tap(Activity activity, String text) {
        // The button must exist: find gives null when no button has that text, and the click then
        // throws.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    private static View find(View view, String text) {
        // Searches the view tree depth-first; the first button whose text equals the given text
        // wins.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The latest message the game's listener logged that starts with prefix, prefix stripped.
     */
    public static String lastResult(String prefix) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameActivity");
        // Walks from the newest entry back. For example, a log of onResult 1 init success with
        // prefix onResult and a space gives 1 init success. Gives null when no line has the
        // prefix.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return logs.get(i).msg.substring(prefix.length());
            }
        }
        return null;
    }
}
