/*
 * Stand-in for Firebase Auth's FirebaseAuth (sign-in services are not rebuilt here):
 * signing in with a Google credential reads its ID token; the user stays signed in
 * until signOut().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Reads the token without checking any signature, and the task is already complete when it
     * returns.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("an ID token has three parts");
            }
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("name", null));
            return Tasks.forResult(new AuthResult());
        } catch (RuntimeException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The ID token can't be read", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
