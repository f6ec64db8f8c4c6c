/*
 * Stand-in for an outside support module that no registry serves:
 * starting it only logs that it started.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void StartWithoutPermission(Context context) {
        Log.i("SupportModule", "support module started for " + context.getPackageName());
    }
}
