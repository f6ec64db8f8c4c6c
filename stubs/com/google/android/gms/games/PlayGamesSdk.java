/*
 * Stand-in for the Play Games SDK (Play Games is a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Only logs here.
     */
    public static void initialize(Context context) {
        Log.i("PlayGames", "Play Games SDK initialized for " + context.getPackageName());
    }
}
