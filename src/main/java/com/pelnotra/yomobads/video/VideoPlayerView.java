/*
 * Plays an ad video in a VideoView that fills the space its parent gives it, and reports progress
 * and the near end to a VideoPlaybackListener. A Handler drives both reports. Message 0 is a tick
 * every progressIntervalMs that reports the position and reschedules itself. Message 2 signals the
 * near end, sent either by a timer set to the remaining time or by the last tick. pausePlayback
 * cancels both messages and saves the position, and resumePlayback starts playback again from
 * there and reschedules them.
 */
package com.pelnotra.yomobads.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView implements MediaPlayer.OnErrorListener {

    /**
     * Milliseconds between ticks; the same span before the end is where ticks stop and the end is
     * signalled.
     */
    private int progressIntervalMs = 50;
    private boolean nearEndSignalled = false;
    /**
     * Last known position in ms, used to seek on resume and to work out the end timer's delay.
     */
    private int resumePosition = 0;
    private int duration = 0;

    /**
     * False until the first tick that sees a positive duration; that tick sets the end timer.
     */
    private boolean durationKnown = false;

    private String videoUrl;
    private VideoPlaybackListener playbackListener;

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // video playback progress update
                    try {
                        // The listener is missing or the duration is unknown, so the tick only
                        // reschedules itself and keeps polling.
                        if (playbackListener == null || getDuration() <= 0) {
                            sendEmptyMessageDelayed(0, progressIntervalMs);
                            return;
                        }
                        if (!durationKnown && getDuration() > 0) {
                            durationKnown = true;
                            if (progressHandler != null) {
                                progressHandler.removeMessages(2);
                                // Delay is the time left: for a 30000 ms video with resumePosition
                                // 0 the timer fires in 30000 ms, and after a resume at 12000 it
                                // fires in 18000 ms.
                                progressHandler.sendEmptyMessageDelayed(2, getDuration() - resumePosition);
                            }
                        }
                        int currentPosition = getCurrentPosition();
                        // If the position passes the duration, nothing is reported and no tick is
                        // rescheduled, so ticking stops.
                        if (getDuration() != 0 && getDuration() >= currentPosition && playbackListener != null) {
                            duration = getDuration();
                            // Progress stops in the last interval, under 50 ms before the end;
                            // from there the end is signalled once, guarded by nearEndSignalled.
                            if (getDuration() - currentPosition >= progressIntervalMs) {
                                resumePosition = currentPosition;
                                sendEmptyMessageDelayed(0, progressIntervalMs);
                                playbackListener.onProgress(currentPosition, getDuration());
                            } else {
                                resumePosition = getDuration();
                                try {
                                    if (!nearEndSignalled) {
                                        nearEndSignalled = true;
                                        // Clears pending ticks and the end timer, so message 2 is
                                        // handled only once from this path.
                                        removeCallbacksAndMessages(null);
                                        sendEmptyMessage(2);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2: // video playback complete
                    if (playbackListener != null) {
                        playbackListener.onNearEnd();
                        // Setting nearEndSignalled sends a later resumePlayback down the branch that
                        // only restarts ticks.
                        nearEndSignalled = true;
                        // Drops any remaining ticks and the timer, so nothing more is reported
                        // until resumePlayback schedules again.
                        removeCallbacksAndMessages(null);
                    }
                    break;
            }

            // Lets the base Handler see every message after the custom handling above.
            super.handleMessage(msg);
        }
    };

    public VideoPlayerView(Context context) {
        super(context, null);
        // The view handles its own player errors, as set up in onError below.
        setOnErrorListener(this);
    }

    public void pausePlayback() {
        try {
            if (progressHandler != null) {
                // Both message kinds are cancelled because the end timer counts real time and
                // would otherwise fire during the pause.
                progressHandler.removeCallbacksAndMessages(null);
            }

            resumePosition = getCurrentPosition();
            pause();
        } catch (Exception e) {
        }

    }

    /**
     * A non-zero argument replaces the stored position, while zero keeps it; if resume throws,
     * nothing else is done.
     */
    public void resumePlayback(int resumePosition) {
        try {
            resume();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (!nearEndSignalled) {
                try {
                    if (!isPlaying()) {
                        start();
                    }
                    if (resumePosition != 0) {
                        this.resumePosition = resumePosition;
                    }
                    if (this.resumePosition != 0) {
                        seekTo(this.resumePosition);
                    }
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
                        // The end timer is set again for the time left, e.g. duration 30000 and
                        // saved position 12000 give 18000 ms; duration stays 0 until a tick has
                        // recorded it, so a resume before the first tick sets no timer.
                        if (duration != 0 && duration > this.resumePosition) {
                            progressHandler.sendEmptyMessageDelayed(2, duration - this.resumePosition);
                        }
                    }
                } catch (Exception e) {

                }
            } else {
                // This branch runs after near-end. It restarts playback if stopped and clears
                // nearEndSignalled, so the end can be signalled again.
                if (!isPlaying()) {
                    start();
                    nearEndSignalled = false;
                }
                if (progressHandler != null) {
                    progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
                }
            }
        } catch (Exception e) {

        }
    }

    public void playUrl(String url) {
        this.videoUrl = url;
        // A null or empty URL reports "Resource is null" and sets no video path.
        if (TextUtils.isEmpty(videoUrl)) {
            if (playbackListener != null) {
                playbackListener.onError("Resource is null");
            }
            return;
        }
        setVideoPath(videoUrl);
        start();
        requestFocus();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            // Returning true marks the error handled, so VideoView shows no error dialog of its own.
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                // An IO error in the extra code gets its own message; every other error is
                // reported as unknown.
                playbackListener.onError("Ad resource is null");
            } else {
                playbackListener.onError("Unknown error");
            }
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec size for EXACTLY and AT_MOST, so the view fills the
        // space given whatever the video's aspect ratio, and UNSPECIFIED gives 0.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setPlaybackListener(VideoPlaybackListener listener) {
        this.playbackListener = listener;
    }
}
