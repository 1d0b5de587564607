/*
 * Plays a video ad full screen. onCreate takes the ad from InterstitialVideoAdManager when the
 * intent asks for it, inflates the layout by resource name, puts a VideoPlayerView into its
 * container and starts the ad's cached video file. The player then reports back through the
 * VideoPlaybackListener methods: progress moves the bar, the near-end signal reveals the close
 * button and reports the finish, and an error reports the failure and leaves. A tap on the video
 * counts as a click and starts the advertised app's download.
 */
package com.pelnotra.yomobads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelnotra.yomobads.ad.AdInstance;
import com.pelnotra.yomobads.interstitialvideo.InterstitialVideoAdManager;
import com.pelnotra.yomobads.util.ApkInstaller;
import com.pelnotra.yomobads.util.ProgressBarHelper;
import com.pelnotra.yomobads.util.ResourceHelper;
import com.pelnotra.yomobads.video.VideoPlaybackListener;
import com.pelnotra.yomobads.video.VideoPlayerView;

/**
 * Plays the interstitial video ad (extra "interstitial" = "1") from its cached file, with a progress
 * bar, and shows the close button near the end.
 */
public class AdActivity extends Activity implements VideoPlaybackListener {

    private AdInstance ad;
    VideoPlayerView playerView;
    private ProgressBar progressBar;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("1".equals(getIntent().getStringExtra("interstitial"))) {
            ad = InterstitialVideoAdManager.getInstance().getAd();
        }
        // Without the extra, or when the manager holds no ad, the activity finishes before any
        // view exists, and playerView stays null for the lifecycle methods below.
        if (ad == null) {
            finish();
            return;
        }

        View root = ResourceHelper.inflateLayout("pelnotra_video_ad");
        setContentView(root);

        progressBar = (ProgressBar) ResourceHelper.findViewByName(root, "pelnotra_video_progress");
        ProgressBarHelper.disableIndeterminate(progressBar);
        progressBar.setIndeterminate(false);

        closeButton = ResourceHelper.findViewByName(root, "pelnotra_video_close");
        // Hidden until onNearEnd, so the ad cannot be closed before play nearly ends.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is finished first and only then does the manager hear of the close.
                finish();
                InterstitialVideoAdManager.getInstance().onAdClose();
            }
        });

        playerView = new VideoPlayerView(this);
        playerView.setPlaybackListener(this);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialVideoAdManager.getInstance().onAdClick();
                ApkInstaller.getInstance().startDownload(ad);
            }
        });
        ViewGroup container = (ViewGroup) ResourceHelper.findViewByName(root, "pelnotra_video_container");
        container.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.playUrl(ad.getVideoPath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) {
            playerView.resumePlayback(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.pausePlayback();
        }
    }

    @Override
    public void onProgress(int position, int duration) {
        // Max goes first because ProgressBar clamps progress to the current max: at position 12000
        // of 30000, a bar still at its default max of 100 would clamp the progress to 100 and keep
        // it there after the new max arrives.
        progressBar.setMax(duration);
        progressBar.setProgress(position);
    }

    @Override
    public void onNearEnd() {
        closeButton.setVisibility(View.VISIBLE);
        // Play counts as finished at this near-end signal, not when the video stops.
        InterstitialVideoAdManager.getInstance().notifyPlayFinished();
    }

    @Override
    public void onError(String reason) {
        InterstitialVideoAdManager.getInstance().notifyPlayFailed(reason);
        finish();
    }
}
