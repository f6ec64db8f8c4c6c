/*
 * Creates a UnityPlayer bound to this activity at creation, makes it the whole content view and
 * keeps it in mUnityPlayer for subclasses.
 */
package com.zalvirex.gemslayers.google;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player: the activities that the game talks to extend it.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
