/*
 * Checks the Play Games calls on both activities: PlayLogin reports the device account's id,
 * InitSDK reports an already authenticated player to the named game object, and the achievement
 * calls log their progress and open the achievements screen.
 */
package com.zalvirex.gemslayers.google;

import static com.zalvirex.gemslayers.google.UnityGame.logged;
import static com.zalvirex.gemslayers.google.UnityGame.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayGamesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][]{{MainActivity.class}, {MainAdrActivity.class}});
    }

    private final Class<? extends Activity> activityClass;

    public PlayGamesTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Test
    public void playLoginWithAndWithoutAccount() throws Exception {
        UnityGame game = UnityGame.launch(activityClass);
        GoogleSignIn.setDeviceAccount("g-7", "Bo");
        game.call("PlayLogin");
        assertEquals(List.of("g-7"), sent("loginPlayGameSuccessCallBack"));
        assertEquals(List.of(), sent("loginFailedCallBack"));

        // With no account, the earlier success is still the only one and a failure with an empty
        // payload is added, because sent lists every message since launch.
        GoogleSignIn.setDeviceAccount(null, null);
        game.call("PlayLogin");
        assertEquals(List.of("g-7"), sent("loginPlayGameSuccessCallBack"));
        assertEquals(List.of(""), sent("loginFailedCallBack"));
    }

    @Test
    public void initSdkReportsAuthenticatedPlayer() throws Exception {
        // Set before launch, unlike the first test, so the player is already authenticated when
        // InitSDK runs.
        GoogleSignIn.setDeviceAccount("g-8", "Cy");
        UnityGame game = UnityGame.launch(activityClass);
        game.call("InitSDK", "GameMgr");
        // Checks the raw message, because sent drops the game object name GameMgr.
        assertTrue(UnityPlayer.sentMessages.contains("GameMgr.loginPlayGameSuccessCallBack(g-8)"));
    }

    @Test
    public void achievementsUnlockIncrementAndShow() throws Exception {
        // The class name keeps the achievement id distinct for each parameter run.
        String id = "ach_" + activityClass.getSimpleName();
        UnityGame game = UnityGame.launch(activityClass);
        game.call("Unlock", id);
        assertEquals(1, logged(String.format("achievement %s unlocked", id)));
        game.call("Increment", id);
        game.call("Increment", id);
        // Two increments lead to one line at 2 steps, so the step count adds up over calls.
        assertEquals(1, logged(String.format("achievement %s at 2 steps", id)));

        game.call("ShowAchievement");
        // screens finds no sign-in screen here and returns the achievements intent as the one
        // other screen.
        List<ShadowActivity.IntentForResult> screens = game.screens();
        assertEquals(1, screens.size());
        assertEquals(9003, screens.get(0).requestCode);
        assertEquals(AchievementsClient.SHOW_ACHIEVEMENTS_ACTION, screens.get(0).intent.getAction());
    }
}
