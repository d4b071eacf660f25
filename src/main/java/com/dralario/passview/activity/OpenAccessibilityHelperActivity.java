/*
 * Shows a static help layout for turning accessibility on, titled through setupTitleBar, and loads
 * a banner whose slot depends on the application's adType, with values other than 2 or 1 loading
 * none.
 */
package com.dralario.passview.activity;

import android.os.Bundle;

import com.dralario.netscanner.R;

public class OpenAccessibilityHelperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openaccessibility_helper_oppo);
        if(MyApplication.getInstance().adType==2){
            loadBanner("YOUR_AD_SLOT_ID_3");
        }
        else if(MyApplication.getInstance().adType==1){
            loadBanner("YOUR_AD_SLOT_ID_2");
        }
        setupTitleBar("如何开启");
    }
}
