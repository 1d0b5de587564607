package com.pelnotra.yomobads.ad;

/**
 * What the game calls on an ad manager: listeners, load, show and readiness.
 */
public interface AdController {

    /**
     * AdActivity treats a null answer as no ad and finishes.
     */
    AdInstance getAd();

    void setAdListener(IPelnotraAdlistener listener);

    void setLoadListener(IPelnotraLoadListener listener);

    void setVideoListener(IPelnotraVideoListener listener);

    void load(AdRequest request);

    void show(AdRequest request);

    boolean isReady();
}
