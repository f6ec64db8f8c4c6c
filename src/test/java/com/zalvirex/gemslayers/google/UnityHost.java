/*
 * Drives the app from a text script in place of a game: each non-blank line not starting with #
 * either puts a product in the store, sets the device account, or calls an activity method by
 * name. After each line, open sign-in screens are answered, 31 seconds of clock run and everything
 * new is printed. The three counters remember how much of the log, Unity message and toast lists
 * has already been printed, so show prints only what each line caused.
 */
package com.zalvirex.gemslayers.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.billingclient.api.PlayStore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The start example: plays the Unity game's part. It launches the activity that -Dactivity names
 * (by default the manifest's launcher) and runs the calls file that -Dcalls names, a line at a time:
 * mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt [-Dactivity=MainAdrActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private int logsShown;
    private int messagesShown;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String activityName = System.getProperty("activity");
        Intent intent = activityName == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + activityName);
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launch " + activityClass.getSimpleName());
        UnityGame game = new UnityGame(Robolectric.buildActivity(activityClass, intent).setup().get());
        // Prints what the launch itself produced, with no screens yet.
        show(List.of());

        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting into at most five words keeps the title whole, e.g. product gem_1 $1.99
            // USD Gem pack sells gem_1 at $1.99 USD with the title Gem pack.
            String[] words = line.split(" +", 5);
            if (words[0].equals("product")) {
                PlayStore.sell(words[1], words[4], words[2], words[3]);
            } else if (words[0].equals("account")) {
                // Splits again into three words so that the name after the id may hold spaces,
                // e.g. account 1001 Ann Lee.
                GoogleSignIn.setDeviceAccount(words[1], line.split(" +", 3)[2]);
            } else {
                String[] call = line.split(" +", 2);
                // Everything after the method name is passed as one String, so a scripted method
                // takes at most one argument.
                Object returned = call.length == 1 ? game.call(call[0]) : game.call(call[0], call[1]);
                if (returned != null) {
                    System.out.println("returned " + returned);
                }
            }
            List<ShadowActivity.IntentForResult> screens = game.screens();
            // Runs 31 seconds of clock after every line so delayed work, such as the sign-in
            // countdown, shows up in the output.
            game.letClockRun(31);
            show(screens);
        }
    }

    /** Prints what the player and the game have seen since the last time. */
    private void show(List<ShadowActivity.IntentForResult> screens) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
            if (!log.tag.equals("UnityPlayer")) {
                System.out.println("log " + log.tag + ": " + log.msg);
            }
        }
        // Set to the full size, skipped UnityPlayer lines included, so the next call starts after
        // them.
        logsShown = logs.size();
        for (String message : UnityPlayer.sentMessages.subList(messagesShown, UnityPlayer.sentMessages.size())) {
            System.out.println("unity " + message);
        }
        messagesShown = UnityPlayer.sentMessages.size();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            // The toast text is read from the shadow's private text field by reflection.
            System.out.println("toast " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toastsShown = toasts.size();
        for (ShadowActivity.IntentForResult screen : screens) {
            System.out.println("screen " + screen.intent + " requestCode=" + screen.requestCode);
        }
    }
}
