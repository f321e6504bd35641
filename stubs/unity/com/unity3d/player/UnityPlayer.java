package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stands in for Unity's player, which is not part of this library: the game's Unity engine
 * provides the real class. Only the members this code uses are here. Each message is handed on to
 * the Android log under {@link #TAG}, where the example prints it and a test can read it.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    /**
     * Set by the host (Unity's player, here the example or a test) to the game's activity.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls the named method on that GameObject; this stub only logs the message.
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
