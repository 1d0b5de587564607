/*
 * Events a video player sends while playing: progress, near end, error.
 */
package com.pelnotra.yomobads.video;

public interface VideoPlaybackListener {

    void onProgress(int position, int duration);

    void onNearEnd();

    void onError(String reason);
}
