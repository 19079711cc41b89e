// Stand-in for Unity's player class, which Unity's own classes.jar brings in a real build.
// It holds only what the plug-in uses, and prints each message instead of delivering it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity <- " + gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
