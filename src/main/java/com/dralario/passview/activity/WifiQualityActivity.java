/*
 * Shows the live signal strength of one nearby WiFi network and lets the user step through the
 * scan results to pick another. A main-thread Handler, also published through the static
 * mainHandler, drives the screen: message 3 starts a scan and the rotate and fade animations,
 * message 1 rescans and shows the level for the selected ssid, and message 2 stops it all.
 * onResume schedules a RefreshTask on a Timer that posts message 1 every scanInterval, and onPause
 * cancels it. onResume also chooses between the signal view and a notice panel for WiFi off,
 * missing location permission or no networks found.
 */
package com.dralario.passview.activity;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dralario.netscanner.R;
import com.dralario.passview.myview.SpringProgressView;
import com.dralario.passview.ads.WifiHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiQualityActivity extends BaseActivity {
    private WifiManager wifiManager;
    /**
     * Results of the latest scan, taken in onResume or by message 3; selectedIndex points into
     * this list and ssid holds the chosen network's name.
     */
    private List<ScanResult> scanResults;

    private RefreshTask timerTask;
    private String ssid;
    /**
     * Stays -1 until a result matching ssid is found; the arrow handlers bring it back into range.
     */
    private int selectedIndex = -1;

    private TextView levelText;
    private TextView ssidText;

    private boolean scanning = false;
    private WifiHelper wifiHelper;
    private String[] permissions=new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private ImageView scanImage;
    private ImageView dotImage;

    private ImageView leftImage;

    private ImageView rightImage;

    private LinearLayout noWifiLayout;
    private ScrollView scrollView;
    private Button permissionButton;

    private TextView  noWifiText;
    private Timer timer;

    private int scanInterval = 30 * 1000;

    /**
     * Static so other code can post to the current screen; onCreate points it at this instance's
     * handler before initViews sends to it.
     */
    public static Handler mainHandler;

    private RotateAnimation scanAnimation;
    private AlphaAnimation fadeAnimation;

    private SpringProgressView progressView;


    /**
     * Built on the main thread as the activity is constructed, so it runs there; posts from the
     * Timer's background thread reach the views this way.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1://更新
                    wifiHelper
                            .startScan();
                    List<ScanResult> results = wifiHelper.getScanResults();
                    if (results != null) {
                        for (ScanResult scanResult : results) {
                            if (scanResult.SSID.equals(ssid)) {
                                // Maps the RSSI onto 0..99 for the progress view, whose max is
                                // 100. Only a result whose SSID equals ssid exactly updates the
                                // display, and if several match, the last one wins.
                                int level = WifiManager
                                        .calculateSignalLevel(
                                                scanResult.level,
                                                100);
                                ssidText.setText(ssid);
                                progressView.setCurrent(level);
                                levelText.setText("信号强度值："+level);
                            }
                        }
                    }
                    break;
                case 2://关闭
                    // Clearing the flag lets a later message 3 start scanning again; the pending
                    // refresh task is cancelled as well.
                    scanning=false;

                    if(timerTask!=null){
                        timerTask.cancel();
                        timerTask=null;
                    }
                    scanImage.clearAnimation();
                    dotImage.clearAnimation();
                    ssidText.setText("Wifi没有打开");
                    progressView.setCurrent(0);
                    levelText.setText("");
                    break;
                case 3://开启
                    if (wifiHelper
                            .isWifiEnabled()) {
                        // The flag stops a repeated message 3 from restarting the scan and
                        // animations while they already run.
                        if(!scanning){
                            scanning=true;

                            wifiHelper
                                    .startScan();
                            scanResults = wifiHelper.getScanResults();
                            // Finds the selected network's position, comparing names after one
                            // pair of surrounding quotes is stripped; with no match, selectedIndex
                            // keeps its previous value.
                            for(int i=0;i<scanResults.size();i++){
                                String scanSsid=scanResults.get(i).SSID;
                                if(scanSsid.startsWith("\"")&&scanSsid.endsWith("\""))
                                    scanSsid=scanSsid.substring(1, scanSsid.lastIndexOf("\""));
                                if(scanSsid.equals(ssid)){
                                    selectedIndex=i;
                                    break;
                                }
                            }
                            ssidText.setText(ssid);
                            scanImage.startAnimation(scanAnimation);
                            dotImage.startAnimation(fadeAnimation);
                        }

                    } else {
                        scanning=false;
                        ssidText.setText("Wifi没有打开");
                        progressView.setCurrent(0);
                        levelText.setText("");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public void initViews(){


        levelText=(TextView) findViewById(R.id.tv_level);
        ssidText=(TextView)findViewById(R.id.tv_ssid);
        scanImage=(ImageView)findViewById(R.id.im_scan);
        dotImage=(ImageView)findViewById(R.id.im_dian);

        leftImage=(ImageView)findViewById(R.id.img_left);
        rightImage=(ImageView)findViewById(R.id.img_right);
        permissionButton=(Button)findViewById(R.id.btn_permissions);
        noWifiText=(TextView)findViewById(R.id.tv_nowifi);
        setupTitleBar("信号监测");
        progressView=(SpringProgressView)findViewById(R.id.spring_progress_view);
        progressView.setMax(100f);

        // Turns the scan image one full circle every 2 s about its centre, repeating until message
        // 2 or onDestroy clears it.
        scanAnimation=new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scanAnimation.setDuration(2000);
        scanAnimation.setRepeatCount(Animation.INFINITE);

        // Fades the dot from transparent to opaque over 3 s, restarting each time.
        fadeAnimation=new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(3000);
        fadeAnimation.setRepeatCount(Animation.INFINITE);

        // Both messages are queued and handled later on the main looper, not inside initViews: 3
        // starts scanning, then 1 fills in the first level.
        mainHandler.sendEmptyMessage(3);
        mainHandler.sendEmptyMessage(1);
        leftImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(scanResults!=null&&scanResults.size()>0){
                    selectedIndex--;
                    if(selectedIndex<0||selectedIndex>=scanResults.size()){
                        // Wraps into the list. With 5 results, index 0 goes to 4; with no match
                        // (-1) and one result, to 0; a list that shrank on resume wraps too.
                        selectedIndex=(selectedIndex%scanResults.size()+scanResults.size())%scanResults.size();
                    }
                    ssid=scanResults.get(selectedIndex).SSID;
                    ssidText.setText(ssid);
                    // Asks for an immediate level update for the new choice instead of waiting for
                    // the timer.
                    mainHandler.sendEmptyMessage(1);
                }
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scanResults!=null&&scanResults.size()>0){
                    selectedIndex++;
                    // Wraps forward: with 5 results, index 4 becomes 0, and -1 becomes 0.
                    selectedIndex=selectedIndex%scanResults.size();
                    ssid=scanResults.get(selectedIndex).SSID;
                    ssidText.setText(ssid);
                    mainHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_quality);
        if (MyApplication.getInstance().adType == 2) {
            loadBanner("YOUR_AD_UNIT_ID_1");
        }else if (MyApplication.getInstance().adType == 1){
            loadBanner("YOUR_AD_UNIT_ID_3");
        }
        // The refresh period is 30 s from Android 9 (API 28) on and 2 s below it; this replaces
        // the field's initial value.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            scanInterval=30000;
        }else {
            scanInterval=2000;
        }
        MyApplication.getInstance().addActivity(this);
        wifiManager = (WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiHelper = new WifiHelper(WifiQualityActivity.this);

        // An "ssid" extra preselects the network; without it, onResume picks the first result's
        // SSID.
        if(this.getIntent().getExtras()!=null&&getIntent().getExtras().getString("ssid")!=null)
            ssid=this.getIntent().getExtras().getString("ssid");

        scrollView=(ScrollView)findViewById(R.id.sv_quality);
        noWifiLayout=(LinearLayout)findViewById(R.id.layout_nowifi_desc);
        // Must come before initViews, which sends through mainHandler.
        mainHandler=messageHandler;
        initViews();
    }





    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels the task, then the Timer and its thread, and stops both animations so nothing
        // keeps running after the screen is gone.
        if(timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }
        if(timer!=null)
        {
            timer.cancel();
            timer=null;
        }
        if(scanImage!=null) scanImage.clearAnimation();
        if(dotImage!=null) dotImage.clearAnimation();
    }

    /**
     * Runs on the Timer's thread and only posts message 1, leaving all view work to the handler.
     */
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            mainHandler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops refreshing while hidden. The task is set to null because a cancelled TimerTask
        // cannot be scheduled again, so onResume builds a fresh one.
        if(timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The Timer is kept across pauses and reused; the first refresh comes one scanInterval
        // after resuming, then one every scanInterval.
        if(timer==null) timer=new Timer();
        if(timerTask==null) timerTask=new RefreshTask();
        if(timer!=null&&timerTask!=null)
            timer.schedule(timerTask, scanInterval, scanInterval);
        // Picks one of four states: WiFi off shows an enable button, missing location permission
        // shows a request button, an empty scan shows the no-WiFi text, and otherwise the signal
        // view is shown.
        if (wifiHelper.isWifiEnabled()){
            if (hasPermissions(permissions)) {
                scanResults = wifiHelper.getScanResults();
                if (scanResults!=null&&scanResults.size()>0) {
                    scrollView.setVisibility(View.VISIBLE);
                    noWifiLayout.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(ssid))
                        ssid=scanResults.get(0).SSID;
                }else {
                    scrollView.setVisibility(View.GONE);
                    noWifiLayout.setVisibility(View.VISIBLE);
                    noWifiText.setText("附近无WiFi");
                    permissionButton.setVisibility(View.GONE);
                }
            } else {
                scrollView.setVisibility(View.GONE);
                noWifiLayout.setVisibility(View.VISIBLE);
                noWifiText.setText("需要地理位置权限才能获取WiFi信息");
                permissionButton.setText("开启权限");
                permissionButton.setVisibility(View.VISIBLE);
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Results go to mainHandler with result code 1111; the three flags pass to
                        // PermissionHelper as given.
                        requestPermissions(permissions,mainHandler,1111,false,false,true);
                    }
                });
            }
        } else {
            scrollView.setVisibility(View.GONE);
            noWifiLayout.setVisibility(View.VISIBLE);
            noWifiText.setText("WiFi已关闭，无法载入附近的热点");
            permissionButton.setText("开启WiFi");
            permissionButton.setVisibility(View.VISIBLE);
            permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiHelper.enableWifi();
                }
            });
        }
        MobclickAgent.onResume(this);
    }

}
