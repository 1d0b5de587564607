/*
 * Holds one ad parsed from the server's JSON and carries it from loading through showing to
 * reporting. attach() starts preparing the creative: for INTERSTITIALVIDEO a DownloadTask fetches
 * the video into the cache, and otherwise NetworkManager loads the landscape and portrait images.
 * Either path ends by calling the load listener, so setLoadListener must come first. isValid()
 * then gates showing, createView() builds the image view of an interstitial, and show() or
 * notifyShown() marks the ad as shown so it is not valid again. Each lifecycle event is sent to
 * the ad server through AdLoader.report with the ad's id.
 */
package com.pelnotra.yomobads.ad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelnotra.yomobads.network.AdLoader;
import com.pelnotra.yomobads.network.ImageCallback;
import com.pelnotra.yomobads.util.ActivityTracker;
import com.pelnotra.yomobads.util.ApkInstaller;
import com.pelnotra.yomobads.util.FileCache;
import com.pelnotra.yomobads.util.NetworkManager;
import com.pelnotra.yomobads.util.ResourceHelper;

import org.json.JSONObject;

/**
 * One ad from the ad server. attach() prepares its creative (both images of an interstitial, the
 * cached video of a video ad) and tells the load listener; the ad's events go back to the server.
 */
public class AdInstance {

    private final String id;
    private final PelnotraAdType type;
    private final String packageName;
    private final String downloadUrl;
    private final String landscapeUrl;
    private final String portraitUrl;
    private final String videoUrl;
    private final String videoMd5;
    /**
     * Image callbacks are posted through this handler so that both bitmaps and the failed flag are
     * only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IPelnotraLoadListener loadListener;
    private IPelnotraAdlistener adListener;
    private Bitmap landscapeImage;
    private Bitmap portraitImage;
    private boolean failed = false;
    private String videoPath;
    private boolean shown = false;
    private Dialog dialog;
    private Activity activity;

    public AdInstance(JSONObject json) {
        id = json.optString("id");
        // An unknown or missing type makes valueOf throw IllegalArgumentException, so no ad is
        // built; AdLoader catches this as a bad answer.
        type = PelnotraAdType.valueOf(json.optString("type"));
        packageName = json.optString("package");
        downloadUrl = json.optString("download");
        landscapeUrl = json.optString("landscape");
        portraitUrl = json.optString("portrait");
        videoUrl = json.optString("video");
        videoMd5 = json.optString("videoMd5");
    }

    public void setLoadListener(IPelnotraLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Both paths call loadListener without a null check. A video already cached with the expected
     * MD5 is reported at once, from inside this call.
     */
    public void attach(IPelnotraAdlistener listener) {
        this.adListener = listener;
        if (type == PelnotraAdType.INTERSTITIALVIDEO) {
            new DownloadTask(videoMd5, videoUrl, new DownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    // The path is stored before the listener hears of success, so getVideoPath and
                    // isValid already see it when the listener reacts.
                    videoPath = path;
                    loadListener.onLoadSuccess(type);
                }

                @Override
                public void onFailure(String path, String failedReason) {
                    loadListener.onLoadFailed(type, failedReason);
                }
            }).start();
        } else {
            NetworkManager.getInstance().loadImage(landscapeUrl, imageCallback(true));
            NetworkManager.getInstance().loadImage(portraitUrl, imageCallback(false));
        }
    }

    /**
     * Keeps the loaded image on the main thread; the load listener hears once, when both images are
     * there or at the first failure.
     */
    private ImageCallback imageCallback(final boolean landscape) {
        return new ImageCallback() {
            @Override
            public void onLoaded(final Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (landscape) {
                            landscapeImage = bitmap;
                        } else {
                            portraitImage = bitmap;
                        }
                        // Example: the landscape image arrives first and fills its slot, but
                        // portrait is still null, so nothing is reported; when portrait arrives
                        // both slots are set and success is reported, unless an error came in
                        // between.
                        if (!failed && landscapeImage != null && portraitImage != null) {
                            loadListener.onLoadSuccess(type);
                        }
                    }
                });
            }

            @Override
            public void onError(final String reason) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag lets only the first error reach the listener and stops a later
                        // image from reporting success.
                        if (!failed) {
                            failed = true;
                            loadListener.onLoadFailed(type, reason);
                        }
                    }
                });
            }
        };
    }

    /**
     * True while the creative is ready and the ad has not been shown.
     */
    public boolean isValid() {
        if (shown) {
            return false;
        }
        if (type == PelnotraAdType.INTERSTITIALVIDEO) {
            // The cached file is checked against the MD5 on every call, not only at load time.
            return videoPath != null && FileCache.isFileValid(videoPath, videoMd5);
        }
        return landscapeImage != null && portraitImage != null;
    }

    /**
     * The landscape image when width > height, else the portrait one, with a close button; a tap on
     * the image opens the advertised app's download.
     */
    public View createView(int width, int height) {
        View view = ResourceHelper.inflateLayout("pelnotra_interstitial");
        ImageView image = (ImageView) ResourceHelper.findViewByName(view, "pelnotra_ad_image");
        // A square size picks portrait: 1920 by 1080 gives the landscape image, and 1080 by 1080
        // gives the portrait one.
        image.setImageBitmap(width > height ? landscapeImage : portraitImage);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adListener.onAdClick();
                ApkInstaller.getInstance().startDownload(AdInstance.this);
            }
        });
        ResourceHelper.findViewByName(view, "pelnotra_ad_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is set only by show(), so a view used before that only reports the close.
                if (dialog != null) {
                    dialog.dismiss();
                }
                adListener.onAdClose();
            }
        });
        return view;
    }

    public void show(Dialog dialog) {
        this.dialog = dialog;
        // The activity is read from ActivityTracker at show time and kept for getActivity.
        this.activity = ActivityTracker.getActivity();
        notifyShown();
    }

    public Activity getActivity() {
        return activity;
    }

    public void notifyShown() {
        // From here on isValid returns false for this ad.
        shown = true;
        AdLoader.getInstance().report(id, "show");
    }

    public void recordOpen() {
        AdLoader.getInstance().report(id, "open");
    }

    public void recordComplete() {
        AdLoader.getInstance().report(id, "complete");
    }

    public void onDownloaded() {
        AdLoader.getInstance().report(id, "download");
    }

    public void onInstalled() {
        AdLoader.getInstance().report(id, "install");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
