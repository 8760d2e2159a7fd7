// Stand-in for the Unity engine, the plug-in's host: only the members the plug-in uses.
// UnitySendMessage prints what the game object would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Tests set this field, whereas real Unity sets it itself.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
    }
}
