/*
 * Stand-in for Unity's UnityPlayer: the activity hosting the game, and UnitySendMessage, which in
 * Unity delivers a message to a method of a scene's GameObject. Here each message is printed as one
 * line and kept in messages, in the order sent, for a run to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent: {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}
