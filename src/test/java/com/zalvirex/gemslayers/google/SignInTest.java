/*
 * Checks Google sign-in on both activities: the sign-in screen is answered by UnityGame.screens
 * from the device account, a success is reported as 0_google_id&name with a toast, and a cancelled
 * screen fails only after a countdown. Every test starts signed out with no device account, so one
 * test's login cannot carry into the next. SignOut clears the Google cookies and stops InitSDK
 * from reporting the user.
 */
package com.zalvirex.gemslayers.google;

import static com.zalvirex.gemslayers.google.UnityGame.logged;
import static com.zalvirex.gemslayers.google.UnityGame.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SignInTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][]{{MainActivity.class}, {MainAdrActivity.class}});
    }

    private final Class<? extends Activity> activityClass;

    public SignInTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Before
    public void nobodySignedIn() {
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.setDeviceAccount(null, null);
    }

    @Test
    public void signInScreenAnsweredThenReportedAtOnce() throws Exception {
        GoogleSignIn.setDeviceAccount("1001", "Ann Lee");
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SignIn");
        // Answers the sign-in screen that the call opened, and the success arrives through the
        // activity's result handling.
        game.screens();
        assertEquals(List.of("0_google_1001&Ann Lee"), sent("loginSuccessCallBack"));
        assertTrue(ShadowToast.showedToast("Login Success: Ann Lee"));

        game.call("SignIn");
        // The second SignIn opens no screen and reports the user at once, since the user is still
        // signed in.
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
        assertEquals(List.of("0_google_1001&Ann Lee", "0_google_1001&Ann Lee"), sent("loginSuccessCallBack"));
        // Running 31 seconds of clock shows that no delayed failure follows a success.
        game.letClockRun(31);
        assertEquals(List.of(), sent("loginFailedCallBack"));
    }

    @Test
    public void cancelledSignInScreenFailsAfterCountdown() throws Exception {
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SignIn");
        game.screens();
        // At first the failure is only logged; the game hears of it only after the countdown.
        assertEquals(1, logged("Google sign in failed"));
        assertEquals(List.of(), sent("loginFailedCallBack"));

        game.letClockRun(31);
        // 31 seconds covers the countdown, whose toasts include 5s, before loginFailedCallBack and
        // the network-error toast.
        assertTrue(ShadowToast.showedToast("5s"));
        assertEquals(List.of(""), sent("loginFailedCallBack"));
        assertTrue(ShadowToast.showedToast("Network Error...FAILED"));
        assertEquals(List.of(), sent("loginSuccessCallBack"));
    }

    @Test
    public void initSdkReportsSignedInUserUntilSignOut() throws Exception {
        GoogleSignIn.setDeviceAccount("1001", "Ann Lee");
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SignIn");
        game.screens();
        game.call("InitSDK", "GameMgr");
        assertTrue(UnityPlayer.sentMessages.contains("GameMgr.loginSuccessCallBack(0_google_1001&Ann Lee)"));

        // Sets a cookie so the test can see SignOut remove it.
        CookieManager.getInstance().setCookie("https://accounts.google.com", "SID=1");
        game.call("SignOut");
        assertNull(CookieManager.getInstance().getCookie("https://accounts.google.com"));
        assertEquals(List.of(""), sent("signOutCallback"));
        assertTrue(ShadowToast.showedToast("Ann Lee LOGOUT"));

        // Cleared so the earlier InitSDK message does not count; sent reads every message since
        // the last clear.
        UnityPlayer.sentMessages.clear();
        game.call("InitSDK", "GameMgr");
        assertEquals(List.of(), sent("loginSuccessCallBack"));
    }
}
