/*
 * Checks the launch: the game was started through UnityPluginActivity, and ActivityTracker holds
 * both the application and the game activity, as the current activity and as the tracked one.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.example.unity3d_jpush_demo.UnityPluginActivity;
import com.pelnotra.yomobads.util.ActivityTracker;

import org.junit.Test;

public class StartTest extends AdTestSupport {

    @Test
    public void launcherActivityComesUpAndIsTracked() {
        assertEquals(UnityPluginActivity.class.getName(), game.getIntent().getComponent().getClassName());
        assertSame(app, ActivityTracker.getApplication());
        assertSame(game.get(), ActivityTracker.getCurrentActivity());
        assertSame(game.get(), ActivityTracker.getActivity());
    }
}
