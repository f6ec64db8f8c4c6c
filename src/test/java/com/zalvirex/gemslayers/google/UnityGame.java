/*
 * Wraps an activity so that tests can drive it as the Unity game would: each call invokes a public
 * method reflectively and then drains the main looper, so posted billing and sign-in callbacks
 * have run before anything is checked. What the activity told the game is read back from the
 * static UnityPlayer.sentMessages list, which every new UnityGame clears, and its log lines come
 * from ShadowLog. screens answers pending sign-in screens and hands back the rest.
 */
package com.zalvirex.gemslayers.google;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Unity game's part for the tests and the start example: launches an activity,
 * calls its public methods by name and reads what the game was told.
 */
final class UnityGame {
    final Activity activity;

    UnityGame(Activity activity) {
        this.activity = activity;
        // Because of this clear, sent sees messages only from this game's launch on, and creating
        // a second UnityGame wipes the first one's.
        UnityPlayer.sentMessages.clear();
    }

    /** Launches the activity and lets it start. */
    static UnityGame launch(Class<? extends Activity> activityClass) {
        return new UnityGame(Robolectric.buildActivity(activityClass).setup().get());
    }

    /** Calls the method by name, with one string argument or none, and lets the main looper run. */
    Object call(String method, String... argument) throws ReflectiveOperationException {
        // getMethod finds public methods only, and with an argument only those taking a single
        // String; any further arguments are ignored.
        Object returned = argument.length == 0
                ? activity.getClass().getMethod(method).invoke(activity)
                : activity.getClass().getMethod(method, String.class).invoke(activity, argument[0]);
        shadowOf(getMainLooper()).idle();
        return returned;
    }

    /** Lets the main looper run this many seconds of clock. */
    void letClockRun(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The messages that the game's method was sent, whatever the game object. */
    static List<String> sent(String method) {
        List<String> messages = new ArrayList<>();
        for (String message : UnityPlayer.sentMessages) {
            // A message has the form Object.method(payload); for example
            // GameMgr.loginSuccessCallBack(x) gives the head GameMgr.loginSuccessCallBack and the
            // payload x.
            String head = message.substring(0, message.indexOf('('));
            // The leading dot stops a method whose name merely ends with this one from matching.
            if (head.endsWith("." + method)) {
                messages.add(message.substring(head.length() + 1, message.length() - 1));
            }
        }
        return messages;
    }

    /** How often the app logged this exact message. */
    static long logged(String message) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals(message)).count();
    }

    /** Answers each Google sign-in screen that the activity opened as the device's account would; returns the other screens. */
    List<ShadowActivity.IntentForResult> screens() {
        List<ShadowActivity.IntentForResult> others = new ArrayList<>();
        ShadowActivity.IntentForResult screen;
        while ((screen = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (GoogleSignIn.SIGN_IN_ACTION.equals(screen.intent.getAction())) {
                Intent answer = GoogleSignIn.signInScreenResult();
                shadowOf(activity).receiveResult(screen.intent,
                        answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
                // Idles after each answer so the activity's result handling runs before the next
                // screen is taken.
                shadowOf(getMainLooper()).idle();
            } else {
                others.add(screen);
            }
        }
        return others;
    }
}
