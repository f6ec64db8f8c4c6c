/*
 * Stand-in for Play Games' Player (Play Games is a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
