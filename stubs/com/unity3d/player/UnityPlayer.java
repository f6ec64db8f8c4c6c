/*
 * Stand-in for the Unity engine's player (the engine itself is not rebuilt here):
 * a plain view in place of the game, and UnitySendMessage, which logs each message
 * to the game and keeps it, in order, for the host example and the tests to read.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {
    /** Every message sent to the game, as "object.method(message)". */
    public static final List<String> sentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Reaches no game here; each message is only logged and added to sentMessages, which is never
     * cleared.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = String.format("%s.%s(%s)", gameObject, method, message);
        Log.i("UnityPlayer", sent);
        sentMessages.add(sent);
    }
}
