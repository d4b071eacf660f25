/*
 * Picks a help layout by Build.BRAND, ignoring case: Honor and Huawei share one layout, and any
 * unlisted brand falls back to the Xiaomi layout. It then shows the banner slot for the current
 * adType and sets the title.
 */
package com.dralario.passview.activity;

import android.os.Build;
import android.os.Bundle;

import com.dralario.netscanner.R;

public class GetWiFiQRcodeHelperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String brand = Build.BRAND;
        if (brand.equalsIgnoreCase("xiaomi")) {
            this.setContentView(R.layout.activity_openaccessibility_helper_xm);
        } else if (brand.equalsIgnoreCase("honor") || brand.equalsIgnoreCase("huawei")) {
            this.setContentView(R.layout.activity_openaccessibility_helper_hw);
        } else if (brand.equalsIgnoreCase("meizu")) {
            this.setContentView(R.layout.activity_openaccessibility_helper_mz);
        }else if (brand.equalsIgnoreCase("oppo")) {
            this.setContentView(R.layout.activity_openaccessibility_helper_oppo);
        }else if (brand.equalsIgnoreCase("vivo")) {
            this.setContentView(R.layout.activity_openaccessibility_helper_vivo);
        } else {
            this.setContentView(R.layout.activity_openaccessibility_helper_xm);
        }
        // adType 2 uses this screen's own slot and 1 uses the shared banner slot; any other value
        // shows no banner.
        if (MyApplication.getInstance().adType==2) {
            loadBanner("<AD_SLOT_ID_QRCODE_HELPER>");
        }else  if (MyApplication.getInstance().adType==1) {
            loadBanner("<AD_SLOT_ID_BANNER>");
        }
        setupTitleBar("如何开启");
    }
}
