/*
 * Holds two views made by the ad, one kept as the landscape view and one as the portrait view, and
 * shows only the one that matches the display's current shape. The views are built and added when
 * the layout attaches to a window and removed when it detaches. The choice is made again on every
 * layout pass, which also stretches the ad's activity window to fill the screen.
 */
package com.pelnotra.yomobads.interstitial;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelnotra.yomobads.ad.AdInstance;

/**
 * Interstitial layout that shows the landscape or the portrait ad view depending on the screen size.
 */
public class InterstitialLayout extends FrameLayout {

    public AdInstance ad;

    private View portraitView;
    private View landscapeView;

    private WindowManager windowManager;

    public InterstitialLayout(Context context, AdInstance ad) {
        super(context, null);
        this.ad = ad;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The two calls differ only in the order of their arguments; the results are stored as the
        // landscape and portrait views.
        landscapeView = ad.createView(100, 0);
        portraitView = ad.createView(0, 100);
        addView(portraitView);
        addView(landscapeView);

        if (windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            // Wider than tall counts as landscape: a 1920x1080 display shows landscapeView, and a
            // square display shows portraitView.
            if (size.x > size.y) {
                landscapeView.setVisibility(VISIBLE);
                portraitView.setVisibility(GONE);
            } else {
                landscapeView.setVisibility(GONE);
                portraitView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing both children means a later attach builds fresh views from the ad instead of
        // adding a second pair.
        this.removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Repeated here so that a change in the display's shape, seen at the next layout pass,
        // switches the visible view.
        if (windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            if (size.x > size.y) {
                landscapeView.setVisibility(VISIBLE);
                portraitView.setVisibility(GONE);
            } else {
                landscapeView.setVisibility(GONE);
                portraitView.setVisibility(VISIBLE);
            }
        }

        // The ad's activity window is also set to MATCH_PARENT in both directions.
        Window window = ad.getActivity().getWindow();
        if (window != null) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}
