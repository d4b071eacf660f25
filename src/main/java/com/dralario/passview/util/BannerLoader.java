/*
 * Keeps at most one banner: getBanner tears down the old view through removeBanner, builds a new
 * one and adds it with params from getLayoutParams, which updateLayoutParams reapplies later.
 */
package com.dralario.passview.util;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerView;

/**
 * Shows one ad SDK banner in the container, full width at the banner's 6.4:1 shape. getBanner
 * replaces any banner shown before; the caller starts its loading with loadAD.
 */
public class BannerLoader {
    private Activity activity;
    private FrameLayout container;
    private UnifiedBannerView banner;

    public BannerLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public UnifiedBannerView getBanner(String posId) {
        removeBanner();
        banner = new UnifiedBannerView(activity, posId);
        container.addView(banner, getLayoutParams());
        return banner;
    }

    /** Fits the banner to the screen width again, e.g. after a rotation. */
    public void updateLayoutParams() {
        if (banner != null) {
            banner.setLayoutParams(getLayoutParams());
        }
    }

    public void removeBanner() {
        if (banner != null) {
            container.removeView(banner);
            // The banner is destroyed after it leaves the container, and the field is cleared so a
            // later removeBanner or updateLayoutParams does nothing.
            banner.destroy();
            banner = null;
        }
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Height is the width divided by 6.4 and rounded: 1080 px wide gives 168.75, so 169 px.
        return new FrameLayout.LayoutParams(width, Math.round(width / 6.4f));
    }
}
