/*
 * Result of playing a video ad: a failure reason, or the finish.
 */
package com.pelnotra.yomobads.ad;

public interface IPelnotraVideoListener {

    void onPlayFailed(String reason);

    void onPlayFinish();
}
