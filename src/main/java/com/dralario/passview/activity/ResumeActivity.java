/*
 * A launch splash screen that loads remote configuration once per process, then either shows one
 * of two splash-ad SDKs or finishes at once. onCreate reads the version and the manifest channel
 * tag, and on the first launch runs loadChannels and then loadConfigs; later launches reuse the
 * flags cached on MyApplication. The channel list that loadChannels stores is what
 * isChannelAllowed uses to turn the channel tag into a numeric id, and loadConfigs sets showAds,
 * needScore and useTtSplash from it. Every ad outcome ends in closeSplash, and the ready and
 * stopped flags tie ad dismissal to the lifecycle so the screen closes only once it is back in the
 * foreground.
 */
package com.dralario.passview.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.dralario.netscanner.R;
import com.dralario.passview.ads.AdConfig;
import com.dralario.passview.ads.DensityUtil;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.ttad.AdManager;
import com.dralario.passview.ttad.ScreenUtil;
import com.dralario.passview.entity.HostInfo;
import com.dralario.passview.entity.ItemInfo;
import com.dralario.passview.net.DesUtil;
import com.dralario.passview.net.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResumeActivity extends BaseActivity implements SplashADListener {
    private SplashAD splashAd;
    private ViewGroup splashContainer;
    private TextView skipView;
    private TextView versionView;
    private String channel;
    private String versionName;
    private String showAdKey = "showAd";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LinearLayout adSplashLayout;
    /**
     * Set true by onResume and false by onPause, and also flipped by finishIfReady, so it means
     * both "in the foreground" and "one of two close conditions already seen".
     */
    public boolean ready = false;
    private boolean pending = false;

    private boolean adsEnabled = true;

    private TTAdNative adNative;
    /**
     * Code id for the TT splash slot; readIntentExtras replaces it when the launching intent
     * carries a non-empty splash_rit extra.
     */
    private String splashPlacementId = "YOUR_TT_SPLASH_CODE_ID";
    //是否是TT的渲染广告
    private boolean isExpress = false;

    /**
     * Wall-clock milliseconds at which the SplashAD request was started by showSplashAd.
     */
    private long adStartTime = 0;

    /**
     * Used only on the non-TT path. skipContainer becomes the SDK's skip control and fetchDelay is
     * passed through (both callers use 0). The results come back through this activity's
     * SplashADListener callbacks: onADPresent, onADTick, onADDismissed or onNoAD.
     */
    private void showSplashAd(Activity activity, ViewGroup container, final View skipContainer, String appId, String posId, SplashADListener listener, int fetchDelay) {
        skipView.setVisibility(View.VISIBLE);
        adStartTime = System.currentTimeMillis();
        splashAd = new SplashAD(activity, skipContainer, appId, posId, listener, fetchDelay);
        splashAd.fetchAndShowIn(container);
    }

    private void loadChannels() {
        // Background fetch of the channel table. The request is a DES-encrypted JSON body, the
        // reply is Base64 DES text, and an erronum of 0 marks success. Any exception is printed
        // and yields null.
        AsyncTask<Object, List<HostInfo>, List<HostInfo>> task = new AsyncTask<Object, List<HostInfo>, List<HostInfo>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<HostInfo> doInBackground(Object... params) {
                List<HostInfo> hosts = null;
                try {
                    JSONObject jData = new JSONObject();
                    jData.put("pmd5", DeviceUtils.md5String("com.appconfig.admin"));
                    String responceBody = HttpUtil.postForm("http://appconfig.example/AppConfig/getChannels.php",
                            DesUtil.encrypt("YOUR_REQUEST_DES_KEY", jData.toString()));

                    if (!TextUtils.isEmpty(responceBody)) {
                        String raw = DesUtil.decryptFromBase64("YOUR_RESPONSE_DES_KEY", responceBody);
                        JSONObject jret = new JSONObject(raw);
                        int ret = jret.getInt("erronum");
                        if (ret == 0) {
                            JSONArray jArr = jret.getJSONArray("data");
                            // The list is created only once erronum is 0. An error code leaves it
                            // null, so the cached list is kept, while an empty data array gives an
                            // empty list that clears the cache.
                            hosts = new ArrayList<>();
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jHost = jArr.getJSONObject(i);
                                // The reply's fields are stored in HostInfo slots: id goes to
                                // port, tag to hostname, and so on. isChannelAllowed relies on
                                // exactly the port and hostname pairing.
                                HostInfo host = new HostInfo();
                                host.setPort(jHost.getInt("id"));
                                host.setIp(jHost.getString("name"));
                                host.setVendor(jHost.getString("note"));
                                host.setMac(jHost.getString("url"));
                                host.setHostname(jHost.getString("tag"));
                                hosts.add(host);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return hosts;
            }

            @Override
            protected void onPostExecute(List<HostInfo> result) {
                if (result != null) {
                    // The application-wide list is refilled in place on the UI thread, so anything
                    // holding a reference to it sees the new contents.
                    MyApplication.getInstance().items.clear();
                    MyApplication.getInstance().items.addAll(result);
                }
                // Runs whatever the result, so the config request always follows the channel
                // request, even offline, and the splash is never left waiting here.
                loadConfigs();
            }
        };
        task.execute();
    }

    //读取splash_rit、 is_express，动态设置是否使用模板渲染以及对应代码位id
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null)
            return;
        String ritString = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(ritString)) {
            splashPlacementId = ritString;
        }
        // When the extra is absent this resets to false, which selects the non-express AdSlot in
        // loadTtSplashAd.
        isExpress = intent.getBooleanExtra("is_express", false);
    }

    private Dialog splashDialog;

    /**
     * The single exit used by every ad path; it only finishes this activity.
     */
    private void closeSplash() {
        finish();
    }


    /**
     * Finds the channel's id by a case-insensitive match of the tag against each cached hostname,
     * or -1 if none matches. A null channel never matches. The item's url is a semicolon-separated
     * id list with empty entries skipped: if the channel maps to 7, "3;;7;" gives true and "3;5"
     * gives false. A non-numeric entry throws NumberFormatException.
     */
    private boolean isChannelAllowed(ItemInfo item, String channel) {
        int channelId = -1;
        for (HostInfo p : MyApplication.getInstance().items) {
            if (p.getHostname().equalsIgnoreCase(channel)) {
                channelId = p.getPort();
                break;
            }
        }
        String[] slots = item.getUrl().split(";");
        boolean allowed = false;
        for (String slot : slots) {
            if (TextUtils.isEmpty(slot)) {
                continue;
            }
            int index = Integer.parseInt(slot);
            if (index == channelId) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }


    private void loadConfigs() {
        // Same request scheme as loadChannels, with the package name and versionCode added so the
        // server can answer for this build. Each reply row becomes an ItemInfo whose tag, stored
        // as title, names the setting and whose value, stored as url, holds its data.
        AsyncTask<Object, List<ItemInfo>, List<ItemInfo>> task = new AsyncTask<Object, List<ItemInfo>, List<ItemInfo>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<ItemInfo> doInBackground(Object... params) {
                List<ItemInfo> items = null;
                try {
                    JSONObject jData = new JSONObject();
                    jData.put("pmd5", DeviceUtils.md5String("com.appconfig.admin"));
                    jData.put("package_name", getPackageName());
                    // onCreate fills in versionCode before any loading starts; it stays 0 if the
                    // package lookup failed.
                    jData.put("version_code", versionCode);
                    String responceBody = HttpUtil.postForm("http://appconfig.example/AppConfig/getConfigs.php",
                            DesUtil.encrypt("YOUR_REQUEST_DES_KEY", jData.toString()));

                    if (!TextUtils.isEmpty(responceBody)) {
                        String raw = DesUtil.decryptFromBase64("YOUR_RESPONSE_DES_KEY", responceBody);
                        JSONObject jret = new JSONObject(raw);
                        int ret = jret.getInt("erronum");
                        if (ret == 0) {
                            JSONArray jArr = jret.getJSONArray("data");
                            items = new ArrayList<>();
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jItem = jArr.getJSONObject(i);
                                ItemInfo item = new ItemInfo();
                                item.setCode(jItem.getInt("id"));
                                item.setStatus(jItem.getInt("app_id"));
                                item.setName(jItem.getString("name"));
                                item.setTitle(jItem.getString("tag"));
                                item.setCount(jItem.getInt("version_code"));
                                item.setType(jItem.getInt("type"));
                                item.setUrl(jItem.getString("value"));
                                item.setNote(jItem.getString("note"));
                                item.setTimestamp(jItem.getLong("create_time"));
                                items.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<ItemInfo> result) {
                if (result != null) {
                    for (ItemInfo item : result) {
                        // Rows with other titles are ignored. When a title is missing from the
                        // reply, the flag keeps its previous application-wide value.
                        if (item.getTitle().equalsIgnoreCase("needScore")) {
                            MyApplication.getInstance().needScore = isChannelAllowed(item, channel);
                        } else if (item.getTitle().equalsIgnoreCase("unShowAd")) {
                            // unShowAd lists the channels that must not show ads, hence the
                            // negation.
                            MyApplication.getInstance().showAds = (!isChannelAllowed(item, channel));
                        } else if (item.getTitle().equalsIgnoreCase("adType")) {
                            // The value must be numeric. For example "2" selects the TT splash,
                            // and "1" or any other number selects SplashAD.
                            int adType = Integer.parseInt(item.getUrl());
                            if (adType == 2) {
                                MyApplication.getInstance().useTtSplash = true;
                            } else {
                                MyApplication.getInstance().useTtSplash = false;
                            }
                        }
                    }
                }

                // Set even when the fetch failed, so later launches in this process skip the
                // network and use whatever flags are current.
                MyApplication.getInstance().configLoaded = true;
                // The same three-way choice as onCreate's cached branch: finish, TT splash, or
                // SplashAD.
                if (!MyApplication.getInstance().showAds) {
                    closeSplash();
                } else {
                    if (MyApplication.getInstance().useTtSplash) {
                        loadTtSplashAd();
                    } else {
                        //显示广告
                        showSplashAd(ResumeActivity.this, splashContainer, skipView, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", ResumeActivity.this, 0);
                    }
                }
            }
        };
        task.execute();
    }


    //加载开屏广告
    private void loadTtSplashAd() {
        adNative = AdManager.get().createAdNative(this);
        // The custom skip view belongs to the SplashAD path (showSplashAd makes it visible), so it
        // is hidden here.
        skipView.setVisibility(View.GONE);

        // The ad is sized to the full screen in dp. The (int) casts drop fractional dp before the
        // pixel conversion used for the image size.
        final float expressViewWidth = ScreenUtil.getScreenWidthDp(this);
        final float expressViewHeight = ScreenUtil.getScreenHeightDp(this);
        final int realWidth = DensityUtil.dp2px(this, (int) expressViewWidth);
        final int realHeight = DensityUtil.dp2px(this, (int) expressViewHeight);
        AdSlot adSlot;
        // Express slots also pass the dp size for the template view; the other slot asks only for
        // the image size.
        if (isExpress) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(splashPlacementId) //广告位id
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(realWidth, realHeight)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight) //期望模板广告view的size,单位dp
                    .build();

        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(splashPlacementId) //广告位id
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(realWidth, realHeight)
                    .build();
        }
        // The trailing 3000 is the load timeout in milliseconds. onError and onTimeout both just
        // finish.
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                closeSplash();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // The splash view is attached only while the activity is still alive and has a
                // container; otherwise the screen closes rather than showing nothing.
                if (view != null && splashContainer != null && !ResumeActivity.this.isFinishing()) {
                    splashContainer.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    splashContainer.addView(view);
                } else {
                    closeSplash();
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("SplashActivity", "onAdSkip");
                        closeSplash();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("SplashActivity", "onAdTimeOver");
                        closeSplash();
                    }
                });

                // The download listener is registered only for ads whose interaction type is an
                // app download; hasShow turns true on the first progress callback.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                closeSplash();
            }


        }, 3000);
    }


    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
        // The skip label appears only once the ad is on screen. INVISIBLE keeps the ad_splash
        // layout's space so the container does not shift.
        skipView.setVisibility(View.VISIBLE);
        adSplashLayout.setVisibility(View.INVISIBLE);
    }

    // Closes on the second call; the first only marks the splash as ready to close.
    private void finishIfReady() {
        if (ready) {
            closeSplash();
        } else {
            ready = true;
        }
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        finishIfReady();
    }

    @Override
    public void onNoAD(AdError error) {
        // A failed or empty SplashAD fetch closes immediately, with no fallback to the TT path.
        Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + error.getErrorMsg());
        closeSplash();
    }

    @Override
    public void onADLoaded(long expireTime) {
        Log.i("AD_DEMO", "SplashADFetch expireTimestamp: " + expireTime + ", eCPMLevel = ");
        // The confirm listener can only be set once the ad object has loaded, and only when
        // AdConfig asks for a custom download confirmation.
        if (AdConfig.useCustomConfirm){
            splashAd.setDownloadConfirmListener(AdConfig.confirmListener);
        }
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Milliseconds are rounded to whole seconds, so 2600 ms shows as 3 and 400 ms as 0.
        skipView.setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration on MyApplication keeps this activity in the application's activity list.
        setContentView(R.layout.activity_splash);
        MyApplication.getInstance().addActivity(this);
        MyApplication.getInstance().addActivity(this);

        prefs = getSharedPreferences("my_config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        adSplashLayout = (LinearLayout) this.findViewById(R.id.ad_splash);
        splashContainer = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        versionView = (TextView) findViewById(R.id.tv_version);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The label is the app name followed directly by versionName; on lookup failure the
            // layout's default text stays.
            versionView.setText(getString(R.string.app_name) + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws here and is caught, leaving channel null, which
            // isChannelAllowed never matches.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The extras are read before any ad loading so that the placement and express overrides
        // are in place when loadTtSplashAd runs.
        readIntentExtras();
        // Only the first launch in a process goes to the network; later launches reuse the cached
        // flags straight away.
        if (!MyApplication.getInstance().configLoaded) {
            loadChannels();
        } else {
            if (!MyApplication.getInstance().showAds) {
                closeSplash();
            } else {
                if (MyApplication.getInstance().useTtSplash) {
                    loadTtSplashAd();
                } else {
                    showSplashAd(this, splashContainer, skipView, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", this, 0);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and cleared so it is not left attached to a destroyed window.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are swallowed so the user cannot leave the splash while an ad is loading
        // or showing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The TT path closes once the activity has been stopped and then resumed, for example
        // after an ad click opens another screen; the SplashAD path goes through finishIfReady
        // instead.
        if (MyApplication.getInstance().useTtSplash) {
            if (this.stopped) {
                closeSplash();
            }
        } else {
            if (this.ready) {
                this.finishIfReady();
            }
        }

        // Set after the checks so that the first resume after onCreate never closes the screen
        // itself.
        this.ready = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a dismissal only records readiness and the close waits for the next
        // onResume.
        this.ready = false;
    }

    private boolean stopped;

    @Override
    protected void onStop() {
        super.onStop();
        // Never reset, so any resume after a stop finishes the splash on the TT path.
        this.stopped = true;
    }
}
