/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, so that the plug-in builds and runs without
 * the Unity engine. A real game brings the real class; this one is left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The activity that hosts the game, set by the host before it calls the plug-in. */
    public static Activity currentActivity;

    /** Unity would call the method on the game object; the stand-in logs what the game would get. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
