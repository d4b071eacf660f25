/*
 * Shared base for the app's screens: it registers each activity with MyApplication, opens the
 * "my_config" preferences, and offers helpers that subclasses call for permission checks and
 * requests, a back-button title bar, a full-width two-button warning dialog and an ad banner.
 * Permission requests go through a PermissionHelper, and onRequestPermissionsResult forwards
 * results to it, so requestPermissions must run before a result with code 111 arrives. onDestroy
 * releases any banner built by loadBanner along with the open dialogs. Analytics pause and resume
 * calls are made only after the agreement flag in those preferences is set.
 */
package com.dralario.passview.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dralario.netscanner.R;
import com.dralario.passview.ads.BannerAdHelper;
import com.dralario.passview.entity.PermissionHelper;
import com.dralario.passview.util.BannerLoader;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {


    /**
     * Both are opened on "my_config" in onCreate; writes staged through the shared editor take
     * effect only when a subclass commits or applies it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private Dialog dialog;

    /**
     * Holds only the latest dialog from showWarnDialog; each call replaces it, so dismissAlert and
     * onDestroy reach just that one.
     */
    public Dialog alertDialog;
    private List<String> pendingPermissions = new ArrayList<String>();
    private List<String> grantedPermissions = new ArrayList<String>();
    private PermissionHelper permissionRequest;
    private BannerAdHelper bannerHelper;
    private BannerLoader bannerLoader;
    private boolean enabled = true;
    private boolean loading = false;

    FrameLayout bannerContainer; // 放置Banner广告的 FrameLayout容器

    String adUnitId;

    private String adUtilTag="gdtAdUtil";

    /**
     * Returns true below Android 6.0, where permissions are granted at install, and also for an
     * empty array; null or empty entries are skipped. Otherwise the first entry not granted
     * returns false, so {COARSE, FINE} with only COARSE granted gives false.
     */
    public boolean hasPermissions(String[] permissions){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String permission : permissions){
                if(!TextUtils.isEmpty(permission)){
                    if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void dismissAlert(){
        if (alertDialog!=null) alertDialog.dismiss();
    }

    public void requestPermissions(String[] permissions, Handler callBack, int resultCode,boolean preEnable,
                                   boolean needUpdate,boolean needKill){
        // A new helper replaces any earlier one, so only the latest request gets the forwarded
        // result and has its dialogs dismissed in onDestroy.
        permissionRequest=new PermissionHelper(this,null,permissions,callBack,resultCode,preEnable,needUpdate,needKill);
        permissionRequest.requestPermissions();
    }

    /**
     * The layout must contain layout_back and tv_title, so call this after setContentView; tapping
     * back finishes the activity.
     */
    public void setupTitleBar(String title) {
        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layout_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTitle.setText(title);
    }

    /**
     * Does nothing unless showAds is set. The layout must already hold bannerContainer, so
     * call this after setContentView. An adType other than 1 or 2 loads no banner.
     */
    public void loadBanner(String unitId) {
        if (MyApplication.getInstance().showAds){
            bannerContainer = (FrameLayout) this.findViewById(R.id.bannerContainer);
            adUnitId = unitId;
            if (MyApplication.getInstance().adType == 2) {
                bannerHelper = new BannerAdHelper(BaseActivity.this, bannerContainer);
                bannerHelper.loadBanner(unitId);
            }else if (MyApplication.getInstance().adType == 1){
                bannerLoader = new BannerLoader(this, bannerContainer);
                bannerLoader.getBanner(unitId).loadAD();
            }
        }


    }


    public void showWarnDialog(String info,String yes,String no,View.OnClickListener yesCallback,View.OnClickListener cancelCallback){
        alertDialog = new Dialog(this, R.style.MyDailog);
        alertDialog.setContentView(R.layout.alert_warn);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp=alertDialog.getWindow().getAttributes();
        // Stretches the dialog to the full display width; the height stays as the layout sets it.
        lp.width = display.getWidth() ; //设置宽度

        alertDialog.getWindow().setAttributes(lp);

        TextView tvYes= (TextView) alertDialog.findViewById(R.id.tv_yes);
        TextView tvCancel= (TextView) alertDialog.findViewById(R.id.tv_cancle);
        TextView tvInfo= (TextView) alertDialog.findViewById(R.id.tv_warn);
        tvInfo.setText(info);
        tvYes.setText(yes);
        tvCancel.setText(no);
        tvYes.setOnClickListener(yesCallback);
        // With no cancel listener, the cancel text just dismisses the dialog; a given listener
        // replaces that and must dismiss the dialog itself if needed.
        if (cancelCallback==null) tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAlert();
            }
        });else tvCancel.setOnClickListener(cancelCallback);
        alertDialog.show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the adType 1 loader is told of the new configuration; bannerLoader stays null when
        // no such banner was loaded.
        if (bannerLoader!=null){
            bannerLoader.updateLayoutParams();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        preferences=getSharedPreferences("my_config",MODE_PRIVATE);
        preferencesEditor=preferences.edit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed and their fields cleared, then the permission helper's dialogs and
        // whichever banner was built are released.
        if(alertDialog!=null){
            alertDialog.dismiss();
            alertDialog = null;
        }
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }

        if(permissionRequest!=null) permissionRequest.dismissDialogs();

        if(bannerHelper!=null) bannerHelper.destroy();
        if (bannerLoader!=null)bannerLoader.removeBanner();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is read fresh on every pause and resume, so analytics starts as soon as the
        // agreement is saved, without recreating the activity.
        SharedPreferences sharedPreferences = getSharedPreferences("my_config",MODE_PRIVATE);
        boolean agreeAgreement = sharedPreferences.getBoolean("agree_agreement", false);
        if (agreeAgreement == true) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only request code 111 reaches the helper; requestPermissions must already have set
        // permissionRequest before a result with this code comes back.
        if (requestCode==111){
            permissionRequest.notifyCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("my_config",MODE_PRIVATE);
        boolean agreeAgreement = sharedPreferences.getBoolean("agree_agreement", false);
        if (agreeAgreement == true) {
            MobclickAgent.onResume(this);
        }
    }

}
