/*
 * Stand-in for Google Sign-In's GoogleSignIn (sign-in services are not rebuilt here).
 * The Google account on the device is set by the host or a test; the sign-in screen
 * answers with it, or is cancelled when there is none.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The status of a cancelled sign-in screen. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount deviceAccount;

    private GoogleSignIn() {
    }

    /** Puts a Google account on the device; a null id leaves it with none. */
    public static void setDeviceAccount(String id, String displayName) {
        // Stub-only hook with no counterpart in the real API, used by the host or a test to place
        // the account.
        deviceAccount = id == null ? null : new GoogleSignInAccount(id, displayName);
    }

    /** The Google account on the device, or null. */
    public static GoogleSignInAccount getDeviceAccount() {
        return deviceAccount;
    }

    /** What the sign-in screen answers: the device's account, or null when it is cancelled. */
    public static Intent signInScreenResult() {
        if (deviceAccount == null) {
            return null;
        }
        return new Intent().putExtra("id", deviceAccount.getId()).putExtra("displayName", deviceAccount.getDisplayName());
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The activity and options are ignored, so requestIdToken and requestEmail change nothing
        // here.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            // A null intent or one without an id is read as a cancelled screen.
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("displayName")));
    }
}
