// Stand-in for the Unity engine (host program, not available here): the two members the SDK
// layer uses. UnitySendMessage keeps each message in order and prints it, where Unity would
// deliver it to a method of a scene object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {object, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        synchronized (messages) {
            messages.add(new String[]{object, method, message});
        }
        System.out.println("UnitySendMessage " + object + "." + method + ": " + message);
    }
}
