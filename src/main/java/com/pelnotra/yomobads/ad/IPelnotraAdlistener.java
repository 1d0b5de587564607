/*
 * Callbacks the game gets for an ad's click, close and show.
 */
package com.pelnotra.yomobads.ad;

public interface IPelnotraAdlistener {

    void onAdClick();

    void onAdClose();

    void onAdShow();

    void onAdShowFailed();
}
