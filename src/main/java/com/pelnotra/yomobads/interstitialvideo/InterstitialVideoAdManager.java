/*
 * Manages one interstitial video ad at a time. Before loading, it cancels any request still
 * pending in AdLoader, and it shows the ad by starting AdActivity with an "interstitial" extra. A
 * fetched ad becomes current only after its own load listener reports success. notifyPlayFailed
 * and notifyPlayFinished pass playback results to the video listener. A close, a show failure or a
 * play failure clears the ad, and a close also starts a new preload with the last stored request.
 */
package com.pelnotra.yomobads.interstitialvideo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.pelnotra.yomobads.AdActivity;
import com.pelnotra.yomobads.ad.AdController;
import com.pelnotra.yomobads.ad.AdInstance;
import com.pelnotra.yomobads.ad.AdParams;
import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.ad.IPelnotraAdlistener;
import com.pelnotra.yomobads.ad.IPelnotraLoadListener;
import com.pelnotra.yomobads.ad.IPelnotraVideoListener;
import com.pelnotra.yomobads.ad.PelnotraAdType;
import com.pelnotra.yomobads.network.AdLoadCallback;
import com.pelnotra.yomobads.network.AdLoader;
import com.pelnotra.yomobads.util.ActivityTracker;

import java.util.List;

public class InterstitialVideoAdManager implements IPelnotraAdlistener, AdController {

    private static InterstitialVideoAdManager instance;

    private AdInstance ad;

    private IPelnotraAdlistener adListener;
    private IPelnotraLoadListener loadListener;
    private IPelnotraVideoListener videoListener;

    private boolean loading = false;
    private AdRequest request;

    public static InterstitialVideoAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialVideoAdManager();
        }
        return instance;
    }

    private void preloadAd() {
        if (ad != null && ad.isValid()) {
            return;
        }

        // Any request still pending in the shared AdLoader is cancelled before this one starts.
        AdLoader.getInstance().cancel();
        AdLoader.getInstance().load(request.placementId, AdParams.create(request), new AdLoadCallback() {
            @Override
            public void onFailure(String info) {
                Log.d("TGSDK", "onPreloadFailure: " + info);
                if (loadListener != null) {
                    loadListener.onLoadFailed(PelnotraAdType.INTERSTITIALVIDEO, info);
                }
                ad = null;
                loading = false;
            }

            @Override
            public void onSuccess(List<AdInstance> list) {
                // This local shadows the field, so the line that stores the ad uses the qualified
                // this to reach the field.
                final AdInstance ad = list.get(0);
                ad.setLoadListener(new IPelnotraLoadListener() {
                    @Override
                    public void onLoadSuccess(PelnotraAdType type) {
                        InterstitialVideoAdManager.this.ad = ad;
                        if (loadListener != null) {
                            loadListener.onLoadSuccess(type);
                        }
                        loading = false;
                    }

                    @Override
                    public void onLoadFailed(PelnotraAdType type, String reason) {
                        // If the ad's own load fails, the field keeps its earlier value.
                        if (loadListener != null) {
                            loadListener.onLoadFailed(type, reason);
                        }
                        loading = false;
                    }
                });
                ad.attach(InterstitialVideoAdManager.this);
            }
        });
    }

    @Override
    public AdInstance getAd() {
        return ad;
    }

    @Override
    public void setAdListener(IPelnotraAdlistener listener) {
        this.adListener = listener;
    }

    @Override
    public void setLoadListener(IPelnotraLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public void setVideoListener(IPelnotraVideoListener listener) {
        this.videoListener = listener;
    }

    @Override
    public void load(AdRequest request) {
        if (loading) {
            return;
        }
        loading = true;
        this.request = request;
        preloadAd();
    }

    public void notifyPlayFailed(String reason) {
        if (videoListener != null) {
            videoListener.onPlayFailed(reason);
        }

        // Dropping the ad makes isReady false, so a later show does nothing until a new ad loads.
        ad = null;
    }

    public void notifyPlayFinished() {
        if (videoListener != null) {
            videoListener.onPlayFinish();
        }

        // The completion is recorded on the current ad after the video listener has been told.
        ad.recordComplete();
    }

    @Override
    public void show(AdRequest request) {
        // When no ad is ready, show does nothing and fires no callback.
        if (isReady()) {
            Activity activity = ActivityTracker.getActivity();
            if (activity == null) {
                if (adListener != null) {
                    adListener.onAdShowFailed();
                }
                return;
            }

            Intent intent = new Intent(activity, AdActivity.class);
            // resolveActivity returns null if no activity matches the intent; in that case nothing
            // is shown and no callback fires.
            ComponentName component = intent.resolveActivity(activity.getPackageManager());

            if (component != null) {
                // onAdShow marks the ad as shown and tells the app's listener before the activity
                // starts.
                onAdShow();

                intent.putExtra("interstitial", "1");
                activity.startActivity(intent);
                // The open is recorded only after startActivity has been called.
                ad.recordOpen();
            }
        }
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isValid();
    }

    @Override
    public void onAdClick() {
        if (adListener != null) {
            adListener.onAdClick();
        }
    }

    @Override
    public void onAdClose() {
        if (adListener != null) {
            adListener.onAdClose();
        }

        // The ad is cleared before preloadAd, so the validity check there does not skip the fetch.
        ad = null;
        preloadAd();
    }

    @Override
    public void onAdShow() {
        ad.notifyShown();
        if (adListener != null) {
            adListener.onAdShow();
        }
    }

    @Override
    public void onAdShowFailed() {
        if (adListener != null) {
            adListener.onAdShowFailed();
        }
        ad = null;
    }
}
