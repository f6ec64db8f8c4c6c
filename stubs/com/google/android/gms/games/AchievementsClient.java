/*
 * Stand-in for Play Games' achievements client (Play Games is a sign-in service, not rebuilt here):
 * it counts each achievement's steps in memory and logs every change.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    public static final String SHOW_ACHIEVEMENTS_ACTION = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /**
     * Static, so steps are shared by every client and kept for the life of the process, with no
     * upper limit.
     */
    private static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    /**
     * Only logs here; nothing about the unlock is recorded.
     */
    public void unlock(String id) {
        Log.i("PlayGames", String.format("achievement %s unlocked", id));
    }

    public void increment(String id, int numSteps) {
        steps.merge(id, numSteps, Integer::sum);
        Log.i("PlayGames", String.format("achievement %s at %d steps", id, steps.get(id)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(SHOW_ACHIEVEMENTS_ACTION));
    }
}
