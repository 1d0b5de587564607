/*
 * Walks through the start example as the game scripts would and prints its progress. It loads and
 * shows an interstitial, taps its close button and waits for the next ad. It then loads and shows
 * a video, plays it to the end, taps its close button and waits again. Finally it prints every
 * request the ad server recorded. It asserts nothing; the waitFor calls give the asynchronous
 * loads time.
 */
package com.pelnotra.yomobads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.example.unity3d_jpush_demo.R;
import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.interstitial.InterstitialAdManager;
import com.pelnotra.yomobads.interstitialvideo.InterstitialVideoAdManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example, run with: mvn -q test -Dtest=StartExample
 * AdTestSupport starts the ad server stand-in, launches the app through its launcher intent and sets
 * the server's address. This does the game scripts' part; waitFor lets the host run in between.
 */
public class StartExample extends AdTestSupport {

    @Test
    public void run() throws Exception {
        // A fresh Callbacks for this run replaces the one set up for the test.
        callbacks = new Callbacks(true);
        System.out.println("Ad server stand-in at " + server.url() + "; " + game.get() + " is up");

        InterstitialAdManager interstitial = InterstitialAdManager.getInstance();
        interstitial.setAdListener(callbacks);
        interstitial.setLoadListener(callbacks);
        AdRequest request = new AdRequest("interstitial");
        interstitial.load(request);
        waitFor(interstitial::isReady);
        interstitial.show(request);
        waitFor(() -> callbacks.calls.contains("onAdShow"));
        // The ad layout is the first child of the dialog's content view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("The player taps the interstitial's close button");
        layout.findViewById(R.id.pelnotra_ad_close).performClick();
        waitFor(interstitial::isReady);

        InterstitialVideoAdManager video = InterstitialVideoAdManager.getInstance();
        video.setAdListener(callbacks);
        video.setLoadListener(callbacks);
        video.setVideoListener(callbacks);
        AdRequest videoRequest = new AdRequest("video");
        video.load(videoRequest);
        waitFor(video::isReady);
        video.show(videoRequest);
        // The show only records an intent to start AdActivity, so the activity is built from that
        // intent here.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        // Giving the player a duration lets it run to its end.
        shadowOf(activity.playerView).setDuration(3000);
        waitFor(() -> callbacks.calls.contains("onPlayFinish"));
        System.out.println("The player taps the video's close button");
        activity.findViewById(R.id.pelnotra_video_close).performClick();
        // Closing the video loads the next ad; ready means that load has finished.
        waitFor(video::isReady);

        System.out.println("The ad server stand-in recorded:");
        for (String served : server.requests) {
            System.out.println("  " + served);
        }
    }
}
