/*
 * Only renames: loadBanner hands the position id to getBanner, so each call removes the previous
 * banner before adding a new one.
 */
package com.dralario.passview.nativead;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dralario.passview.util.BannerLoader;
import com.qq.e.ads.banner2.UnifiedBannerView;

/** The fragments' banner: BannerLoader with the loader method under the name BaseFragment calls. */
public class NativeBannerAd extends BannerLoader {
    public NativeBannerAd(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    public UnifiedBannerView loadBanner(String posId) {
        return getBanner(posId);
    }
}
