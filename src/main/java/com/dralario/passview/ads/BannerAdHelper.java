/*
 * Wraps the inherited BannerLoader: loadBanner takes the banner getBanner returns for the position
 * id, starts its ad request and hands it back, while destroy delegates to removeBanner.
 */
package com.dralario.passview.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dralario.passview.util.BannerLoader;
import com.qq.e.ads.banner2.UnifiedBannerView;

/** A banner in the container that starts loading as soon as loadBanner puts it there. */
public class BannerAdHelper extends BannerLoader {
    public BannerAdHelper(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    public UnifiedBannerView loadBanner(String posId) {
        UnifiedBannerView banner = getBanner(posId);
        banner.loadAD();
        return banner;
    }

    public void destroy() {
        removeBanner();
    }
}
