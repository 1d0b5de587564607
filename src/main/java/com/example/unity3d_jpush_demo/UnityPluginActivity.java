package com.example.unity3d_jpush_demo;

import android.os.Bundle;

import com.pelnotra.yomobads.util.ActivityTracker;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Entry activity for the Unity player; onCreate defers to UnityPlayerActivity, then hands this
 * activity to ActivityTracker so that the ad code knows the application and the current activity.
 */
public class UnityPluginActivity extends UnityPlayerActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so the Unity player is set up.
        super.onCreate(savedInstanceState);
        ActivityTracker.init(this);


    }
	
}
