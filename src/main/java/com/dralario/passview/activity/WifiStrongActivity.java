/*
 * Runs a timed WiFi boost animation for the connected network. onResume gives the start button one
 * of three actions: enable WiFi, request location permission, or start a boost. A boost picks a
 * random speed and three ordered thresholds and hands them to the CircleProgressButton. Progress
 * arrives as message 1 on the handler published through the static mainHandler, which picks a
 * stage label from the thresholds and ends the boost at 100. The connected and boosting flags let
 * boost() start a run only while connected and not already running.
 */
package com.dralario.passview.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dralario.netscanner.R;
import com.dralario.passview.myview.CircleProgressButton;
import com.dralario.passview.ads.WifiHelper;

public class WifiStrongActivity extends BaseActivity{
    private Context context;

    private Animation roundAnimation;

    private View roundView;

    private CircleProgressButton progressButton;

    private WifiHelper wifiHelper;

    private Button startButton;

    private boolean connected=false;

    private boolean boosting=false;

    private TextView percentText, wifiText, titleText;

    /**
     * These are fractions of the run, set in boost(): low in [0.125, 0.375), mid in [0.375,
     * 0.625), high in [0.625, 0.875), so they never overlap and stay in order.
     */
    private float lowThreshold;

    private float midThreshold;

    private float highThreshold;

    /**
     * Static so other code can post progress here; onCreate points it at this instance's handler.
     */
    public static Handler mainHandler;

    private String ssid;

    private String[] permissions=new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    percentText.setVisibility(View.VISIBLE);
                    percentText.setText(msg.obj+"%");

                    // msg.obj must print as a whole-number percent. With thresholds 0.2, 0.5 and
                    // 0.8, values 1..20 show the calibration stage, 21..50 the module stage,
                    // 51..80 the network stage and 81..99 the hardware stage; 0 and values over
                    // 100 leave the title unchanged.
                    int progress=Integer.parseInt(msg.obj.toString());
                    if(progress>0&&progress<=lowThreshold*100){
                        titleText.setText("无线模块校准");
                    }else if(progress>lowThreshold*100&&progress<=midThreshold*100){
                        titleText.setText("优化无线模块");
                    }else if(progress>midThreshold*100&&progress<=highThreshold*100){
                        titleText.setText("优化网络连接");
                    }else if(progress>highThreshold*100&&progress<100){
                        titleText.setText("优化硬件连接");
                    }
                    else if(progress==100){
                        // At 100 the run ends: the flag is cleared so boost() can start again, the
                        // gain shown is a random whole number from 0 to 19, and the spinner stops.
                        boosting=false;
                        int value= (int) (Math.random() * 20);
                        titleText.setText("信号增强"+value+"%");
                        percentText.setText("优化完成");
                        roundView.clearAnimation();
                        startButton.setText("开始增强");
                    }
                    break;
            }
        }
    };

    private void boost(){
        // The checks run in this order, so a lost connection is reported even while a boost runs.
        if(!connected){
            Toast.makeText(context, "WiFi未连接", Toast.LENGTH_LONG).show();
        }else if(boosting){
            Toast.makeText(context, "信号增强中，请勿操作！", Toast.LENGTH_LONG).show();
        }else{
            wifiText.setText("增强WiFi："+ssid);
            boosting=true;
            // The speed is a whole number from 10 to 19.
            progressButton.setSpeed((int)(10+ Math.random()*10));
            lowThreshold=(float) (0.125+Math.random()*0.25);
            midThreshold=(float) (0.375+Math.random()*0.25);
            highThreshold=(float) (0.625+Math.random()*0.25);
            progressButton.setThresholds(lowThreshold, midThreshold, highThreshold);
            startButton.setText("正在增强");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifistrong);
        if (MyApplication.getInstance().adType == 2) {
            loadBanner("YOUR_AD_UNIT_ID_2");
        }else if (MyApplication.getInstance().adType == 1){
            loadBanner("YOUR_AD_UNIT_ID_3");
        }
        context=this;
        mainHandler=messageHandler;
        roundAnimation= AnimationUtils.loadAnimation(WifiStrongActivity.this, R.anim.round_loading4);
        roundView=findViewById(R.id.view_round_circle);

        progressButton=(CircleProgressButton)findViewById(R.id.button_1);

        percentText=(TextView)findViewById(R.id.tv_process);
        titleText=(TextView)findViewById(R.id.tv_process_title);

        wifiText=(TextView)findViewById(R.id.tv_wifi);
        startButton=(Button)findViewById(R.id.btn_start);

        setupTitleBar("信号增强");
        wifiHelper = new WifiHelper(context);
        // init runs once here, before onResume queries the helper.
        wifiHelper.init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are replaced on every resume, so the button's action follows the current WiFi
        // and permission state.
        if (wifiHelper.isWifiEnabled()){
            if(hasPermissions(permissions)){
                if(wifiHelper.isConnected()){
                    connected=true;
                    // Removes every double-quote character, so a quoted SSID shows without quotes.
                    ssid=wifiHelper.getConnectedSsid().replace("\"", "");
                    wifiText.setText("待增强："+ssid);
                }else{
                    connected=false;
                    wifiText.setText("WiFi未连接");
                }
                startButton.setText("开始增强");
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The connection is checked again on each tap, since it may have changed
                        // since resume. The spinner starts whenever the network is connected, and
                        // boost() then decides whether a run begins.
                        if (wifiHelper.isConnected()) {
                            connected = true;

                            ssid = wifiHelper.getConnectedSsid().replace("\"",
                                    "");
                            if (!boosting) {
                                wifiText.setText("待增强：" + ssid);
                            }
                            roundView.startAnimation(roundAnimation);
                        } else {
                            connected = false;
                            wifiText.setText("WiFi未连接");
                        }
                        boost();
                    }
                });

            }else{
                wifiText.setText("需要地理位置权限才能获取WiFi信息");
                startButton.setText("开启权限");
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(permissions, mainHandler, 1111,false,false,true);
                    }
                });
            }
        }else{
            wifiText.setText("WiFi已关闭，无法载入附近的热点");
            startButton.setText("开启WiFi");
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiHelper.enableWifi();
                }
            });
        }
        MobclickAgent.onResume(this);
    }

}
