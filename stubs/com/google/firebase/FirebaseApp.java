/*
 * Stand-in for Firebase's FirebaseApp (sign-in services are not rebuilt here).
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Reads no configuration and never gives null here.
     */
    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "Firebase initialized for " + context.getPackageName());
        }
        return instance;
    }
}
