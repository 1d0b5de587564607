package com.example.unity3d_jpush_demo;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Entry activity for the Unity player; onCreate only defers to UnityPlayerActivity.
 */
public class UnityPluginActivity extends UnityPlayerActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so the Unity player is set up.
        super.onCreate(savedInstanceState);


    }
	
}
