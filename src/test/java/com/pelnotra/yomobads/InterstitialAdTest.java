/*
 * Runs the interstitial manager end to end against the test server and records every listener call
 * in callbacks. Load then show opens a dialog with the portrait layout, and closing it hides the
 * dialog and loads the next ad. A placement with no ad fails to load, and show fails without a
 * ready ad or a live activity.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.unity3d_jpush_demo.R;
import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.interstitial.InterstitialAdManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class InterstitialAdTest extends AdTestSupport {

    private InterstitialAdManager manager;

    /**
     * The manager is a singleton, so the listeners are set again before each test to route calls
     * into this test's callbacks.
     */
    @Before
    public void listen() {
        manager = InterstitialAdManager.getInstance();
        manager.setAdListener(callbacks);
        manager.setLoadListener(callbacks);
    }

    @Test
    public void loadShowAndCloseLoadsTheNextAd() throws Exception {
        ViewGroup layout = showInterstitial();
        assertEquals(Arrays.asList("onLoadSuccess INTERSTITIAL", "onAdShow"), callbacks.calls);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View portrait = layout.getChildAt(0);
        assertEquals(View.VISIBLE, portrait.getVisibility());
        // Only the first child, the portrait layout, is visible; the second child stays gone.
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
        Bitmap image = ((BitmapDrawable) ((ImageView) portrait.findViewById(R.id.pelnotra_ad_image)).getDrawable()).getBitmap();
        // The portrait creative is taller than it is wide.
        assertTrue(image.getHeight() > image.getWidth());

        portrait.findViewById(R.id.pelnotra_ad_close).performClick();
        // Closing starts a new load; waiting for the second success also covers the onAdClose that
        // comes before it.
        waitFor(() -> callbacks.count("onLoadSuccess INTERSTITIAL") == 2);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onLoadSuccess INTERSTITIAL", "onAdShow", "onAdClose", "onLoadSuccess INTERSTITIAL"), callbacks.calls);
        assertTrue(manager.isReady());
        assertEquals(2, server.requestsTo("/ad").size());
    }

    @Test
    public void placementWithoutAdFailsToLoad() throws Exception {
        // "none" has no type in the server's placements, so the server answers with an empty ads
        // list.
        manager.load(new AdRequest("none"));
        waitFor(() -> !callbacks.calls.isEmpty());
        assertEquals(Arrays.asList("onLoadFailed INTERSTITIAL: No ad for placement none"), callbacks.calls);
        assertFalse(manager.isReady());
    }

    @Test
    public void showFailsWithoutAReadyAdOrActivity() throws Exception {
        AdRequest request = new AdRequest("interstitial");
        // No ad is loaded yet, so the failure is reported at once, with no wait.
        manager.show(request);
        assertEquals(Arrays.asList("onAdShowFailed"), callbacks.calls);
        manager.load(request);
        waitFor(manager::isReady);
        // Once the game activity is destroyed there is nothing to show on, so even a ready ad
        // fails to show.
        game.pause().stop().destroy();
        manager.show(request);
        assertEquals(Arrays.asList("onAdShowFailed", "onLoadSuccess INTERSTITIAL", "onAdShowFailed"), callbacks.calls);
    }
}
