/*
 * Checks that each activity starts as the game expects: the launcher intent names MainActivity,
 * the content view's first child is the UnityPlayer, billing connects once at start, and the
 * bridge methods the game calls by name answer.
 */
package com.zalvirex.gemslayers.google;

import static com.zalvirex.gemslayers.google.UnityGame.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsMainActivityWithUnityViewAndBilling() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        UnityGame game = UnityGame.launch(MainActivity.class);
        assertStarted(game);
        assertEquals("Get Str From Java2", game.call("GetTestStr"));
        game.call("InitGooglePay");
        // InitGooglePay starts a second connection, so the success line is now logged twice.
        assertEquals(2, logged("Google connect successfully!"));
    }

    @Test
    public void mainAdrActivityStartsWithSupportModule() throws Exception {
        // Throws if MainAdrActivity is not declared in the manifest.
        app.getPackageManager().getActivityInfo(new ComponentName(app, MainAdrActivity.class), 0);

        UnityGame game = UnityGame.launch(MainAdrActivity.class);
        assertStarted(game);
        assertEquals(1, logged("support module started for " + app.getPackageName()));
        // GetCurrentActivity must hand the game the very same activity instance.
        assertSame(game.activity, game.call("GetCurrentActivity"));
        assertEquals("Get Str From Java2", game.call("GetTestStr"));
    }

    private static void assertStarted(UnityGame game) throws Exception {
        // android.R.id.content holds the view that setContentView installed.
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals(1, logged("Google connect successfully!"));
        // call returns the method's boxed result, so true must come back as a Boolean.
        assertEquals(true, game.call("IsConnectGoogleServer"));
    }
}
