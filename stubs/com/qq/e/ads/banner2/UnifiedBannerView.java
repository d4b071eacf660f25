/*
 * Stand-in for the Tencent ad SDK's banner view (ads are not rebuilt), as the app's banner
 * wrappers hand on to it: loadAD finds no ad and shows nothing.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {
    public UnifiedBannerView(Activity activity, String posId) {
        super(activity);
    }

    public void loadAD() {
    }

    public void destroy() {
    }
}
