/*
 * Stand-in for Google Sign-In's GoogleSignInClient (sign-in services are not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** The sign-in screen, which the host answers with GoogleSignIn.signInScreenResult(). */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION);
    }

    public Task<Void> revokeAccess() {
        // Succeeds at once and leaves the device account in place.
        return Tasks.forResult(null);
    }
}
