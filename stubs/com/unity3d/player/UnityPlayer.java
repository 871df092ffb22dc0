/* Stand-in for the Unity engine's player, which hosts the game: only the activity it reports. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
