/*
 * Keeps one interstitial ad at a time. load stores the request and fetches an ad through AdLoader,
 * and that ad only becomes loadedAd once its own load listener reports success. show builds a
 * full-screen Dialog that cannot be cancelled, puts an InterstitialLayout in it over the activity
 * from ActivityTracker, and hands the dialog to the ad. The manager attaches itself to each
 * fetched ad as its IPelnotraAdlistener, so click, show and close events pass through here to the
 * app's listener. A close starts another preload with the last stored request, and dismissing the
 * dialog clears loadedAd, so isReady is false afterwards.
 */
package com.pelnotra.yomobads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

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

public class InterstitialAdManager implements IPelnotraAdlistener, AdController {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static InterstitialAdManager instance;

    private AdInstance loadedAd;
    private IPelnotraAdlistener adListener;
    private IPelnotraLoadListener loadListener;
    /**
     * True from load until the fetch or the ad's own load reports a result; while it is true, load
     * calls are dropped.
     */
    private boolean loading = false;
    private AdRequest request;

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    private void preloadAd() {
        // A still-valid ad is kept, so no new fetch starts.
        if (loadedAd != null && loadedAd.isValid()) {
            return;
        }
        AdLoader.getInstance().load(request.placementId, AdParams.create(request), new AdLoadCallback() {
            @Override
            public void onFailure(String info) {
                Log.d("TGSDK", "onPreloadFailure: " + info);
                loadedAd = null;
                if (loadListener != null) {
                    loadListener.onLoadFailed(PelnotraAdType.INTERSTITIAL, info);
                }
                loading = false;
            }

            @Override
            public void onSuccess(List<AdInstance> list) {
                // Only the first returned ad is used; the rest of the list is ignored.
                final AdInstance ad = list.get(0);
                ad.setLoadListener(new IPelnotraLoadListener() {
                    @Override
                    public void onLoadSuccess(PelnotraAdType type) {
                        // The field is set only here, after the ad has finished its own loading,
                        // so isReady stays false while that loading runs.
                        loadedAd = ad;
                        if (loadListener != null) {
                            loadListener.onLoadSuccess(type);
                        }
                        loading = false;
                    }

                    @Override
                    public void onLoadFailed(PelnotraAdType type, String reason) {
                        if (loadListener != null) {
                            loadListener.onLoadFailed(type, reason);
                        }
                        loading = false;
                    }
                });
                // Hands this manager, an IPelnotraAdlistener, to the ad, so the ad can route its
                // events to the callbacks below.
                ad.attach(InterstitialAdManager.this);
            }
        });
    }

    @Override
    public AdInstance getAd() {
        return loadedAd;
    }

    @Override
    public void setAdListener(IPelnotraAdlistener listener) {
        this.adListener = listener;
    }

    @Override
    public void setLoadListener(IPelnotraLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Plain interstitials have no video events, so this listener is not stored.
     */
    @Override
    public void setVideoListener(IPelnotraVideoListener listener) {

    }

    @Override
    public void load(AdRequest request) {
        // A second load while one is in flight is dropped along with its request.
        if (loading) {
            return;
        }
        loading = true;
        this.request = request;
        preloadAd();
    }

    @Override
    public void show(AdRequest request) {
        final Activity activity = ActivityTracker.getActivity();

        // With no current activity or no valid ad, show reports a failure and builds no dialog.
        if (activity == null || !isReady()) {
            onAdShowFailed();
            return;
        }
        // The app's listener hears of the show before the dialog is built.
        onAdShow();

        final Dialog dialog = new Dialog(activity);
        // Navigation starts hidden, and the listener below puts the immersive flags back each time
        // the system UI visibility changes, for example when the bars are swiped in.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // IMMERSIVE_STICKY exists from KitKat (API 19), so older versions get LOW_PROFILE
                // in its place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                } else {
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        });

        final InterstitialLayout interstitialLayout = new InterstitialLayout(activity, loadedAd);
        dialog.setContentView(interstitialLayout);
        dialog.show();
        // The back button and touches outside cannot close the dialog, so only a dismiss from code
        // closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the ad here makes isReady false once the dialog is gone.
                loadedAd = null;
            }
        });
        // The window is widened to MATCH_PARENT with zero padding after show, so the dialog fills
        // the screen instead of keeping the default dialog size.
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        // The ad receives the dialog last, after the window has been fully set up.
        loadedAd.show(dialog);
    }

    @Override
    public boolean isReady() {
        return loadedAd != null && loadedAd.isValid();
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

        // Fetches the next ad with the request stored by the last load.
        preloadAd();
    }

    @Override
    public void onAdShow() {
        if (adListener != null) {
            adListener.onAdShow();
        }
    }

    @Override
    public void onAdShowFailed() {
        if (adListener != null) {
            adListener.onAdShowFailed();
        }
    }
}
