/*
 * Runs the interstitial video manager: a load downloads and checks the video, and a show asks the
 * game activity to start AdActivity. The tests build that activity themselves, then play the video
 * to its end, fail it with a player error, or feed VideoPlayerView an empty URL. Listener calls go
 * into callbacks, and reported ad events are checked against the server's records.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.example.unity3d_jpush_demo.R;
import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.interstitialvideo.InterstitialVideoAdManager;
import com.pelnotra.yomobads.video.VideoPlaybackListener;
import com.pelnotra.yomobads.video.VideoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterstitialVideoAdTest extends AdTestSupport {

    /**
     * The "video" placement in the server's placements.
     */
    private final AdRequest request = new AdRequest("video");
    private InterstitialVideoAdManager manager;

    /**
     * The manager is a singleton, so each test points all three listeners at its own callbacks.
     */
    @Before
    public void listen() {
        manager = InterstitialVideoAdManager.getInstance();
        manager.setAdListener(callbacks);
        manager.setLoadListener(callbacks);
        manager.setVideoListener(callbacks);
    }

    /** Loads the video ad, shows it and starts the AdActivity that the show asked for. */
    private AdActivity loadAndShow() throws Exception {
        manager.load(request);
        waitFor(() -> !callbacks.calls.isEmpty());
        assertEquals(Arrays.asList("onLoadSuccess INTERSTITIALVIDEO"), callbacks.calls);
        assertTrue(manager.isReady());

        manager.show(request);
        // The shadow only records the started intent, so the activity is built from that intent by
        // hand with Robolectric.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("interstitial"));
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    @Test
    public void loadShowPlayToTheEndAndClose() throws Exception {
        AdActivity activity = loadAndShow();
        View close = activity.findViewById(R.id.pelnotra_video_close);
        // The close button stays hidden until playback ends.
        assertEquals(View.GONE, close.getVisibility());

        // Giving the shadow player a duration lets playback run to its end, after which the close
        // button shows.
        shadowOf(activity.playerView).setDuration(3000);
        waitFor(() -> callbacks.calls.contains("onPlayFinish"));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(activity.isFinishing());
        // Close finishes the activity, reloads the ad and reports "complete"; the test waits for
        // both before it checks the order of calls.
        waitFor(() -> callbacks.count("onLoadSuccess INTERSTITIALVIDEO") == 2 && reported("complete"));
        assertEquals(Arrays.asList("onLoadSuccess INTERSTITIALVIDEO", "onAdShow", "onPlayFinish", "onAdClose",
                "onLoadSuccess INTERSTITIALVIDEO"), callbacks.calls);
        // The "show" and "open" events were also reported along the way.
        assertTrue(reported("show") && reported("open"));
    }

    @Test
    public void videoNotMatchingItsMd5FailsToLoad() throws Exception {
        // A set videoMd5 replaces the digest the server would compute from the video file, so the
        // downloaded video fails the check.
        server.placements.setProperty("video.videoMd5", "00000000000000000000000000000000");
        manager.load(request);
        waitFor(() -> !callbacks.calls.isEmpty());
        assertTrue(callbacks.calls.get(0).startsWith("onLoadFailed INTERSTITIALVIDEO: MD5 does not match"));
        assertFalse(manager.isReady());
    }

    @Test
    public void playbackErrorFailsTheAd() throws Exception {
        AdActivity activity = loadAndShow();
        // Calls the player's error listener directly, as a media I/O error would.
        shadowOf(activity.playerView).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The last call carries the failure reason, the ad is no longer ready and the activity is
        // finishing.
        assertEquals("onPlayFailed Ad resource is null", callbacks.calls.get(callbacks.calls.size() - 1));
        assertFalse(manager.isReady());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlIsReported() {
        final List<String> errors = new ArrayList<>();
        VideoPlayerView view = new VideoPlayerView(game.get());
        view.setPlaybackListener(new VideoPlaybackListener() {
            @Override
            public void onProgress(int position, int duration) {
            }

            @Override
            public void onNearEnd() {
            }

            @Override
            public void onError(String reason) {
                errors.add(reason);
            }
        });
        // An empty URL reaches the listener as an error right away, with no wait.
        view.playUrl("");
        assertEquals(Arrays.asList("Resource is null"), errors);
    }
}
