/*
 * Stand-in for Play Games' sign-in client (Play Games is a sign-in service, not rebuilt here):
 * the player is authenticated when the device has a Google account.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(GoogleSignIn.getDeviceAccount() != null));
    }

    /**
     * Shows no sign-in screen; it gives the same answer as isAuthenticated().
     */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }
}
