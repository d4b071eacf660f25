/*
 * Adds destroyBanner, which only calls the inherited destroy and so removeBanner; construction and
 * loading are BannerAdHelper's, unchanged.
 */
package com.dralario.passview.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dralario.passview.ads.BannerAdHelper;

/** The fragments' self-loading banner: BannerAdHelper with destroy under the name BaseFragment calls. */
public class BannerAd extends BannerAdHelper {
    public BannerAd(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    public void destroyBanner() {
        destroy();
    }
}
