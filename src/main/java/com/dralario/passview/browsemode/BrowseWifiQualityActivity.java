/*
 * Shows the signal-monitoring screen, which here always ends on the location-permission panel.
 * onCreate finds the scroll and panel containers and then calls initViews for the other views and
 * animations. onResume uses fields from both, hides the quality scroll, fills in the panel text
 * and wires the button to the inherited showAgreementDialog.
 */
package com.dralario.passview.browsemode;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.myview.SpringProgressView;

public class BrowseWifiQualityActivity extends AgreementActivity {

    private TextView levelText,ssidText,noWifiText;
    private ImageView scanImage,dotImage,leftImage,rightImage;
    private Button permissionButton;
    private ScrollView qualityScroll;
    private int maxSignal = 200;
    private int lastSignal = -1;
    private RotateAnimation rotateAnimation;
    private AlphaAnimation alphaAnimation;
    private LinearLayout noWifiLayout;
    private SpringProgressView springProgressView;

    /**
     * Must run after setContentView, because every findViewById here reads the
     * activity_wifi_quality layout.
     */
    public void initViews() {
        levelText = findViewById(R.id.tv_level);
        ssidText = findViewById(R.id.tv_ssid);
        scanImage = findViewById(R.id.im_scan);
        dotImage = findViewById(R.id.im_dian);
        leftImage = findViewById(R.id.img_left);
        rightImage = findViewById(R.id.img_right);
        permissionButton = findViewById(R.id.btn_permissions);
        noWifiText = findViewById(R.id.tv_nowifi);

        showTitle("信号监测");

        springProgressView = findViewById(R.id.spring_progress_view);
        springProgressView.setMax(100);

        // Makes one full turn every two seconds around the view's own center (0.5 of its width and
        // height), and repeats without end once started.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // Fades from transparent to opaque over three seconds and repeats without end once
        // started.
        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(3 * 1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_quality);

        MyApplication.getInstance().addActivity(this);

        qualityScroll = findViewById(R.id.sv_quality);
        noWifiLayout = findViewById(R.id.layout_nowifi_desc);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each time the activity comes back to the foreground the screen
        // is reset to the permission panel, whatever it showed before.
        qualityScroll.setVisibility(View.GONE);
        noWifiLayout.setVisibility(View.VISIBLE);
        noWifiText.setText("因系统限制,需要位置权限才能获取WiFi信息进行信号监测");
        permissionButton.setText("获取位置权限");
        permissionButton.setVisibility(View.VISIBLE);

        // setOnClickListener replaces the earlier listener, so setting it again on each resume
        // does not add a second one.
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreementDialog("根据《常见类型移动互联网应用程序必要个人信息范围规定》" +
                        "本APP属于实用工具类型，该类型应用中位置信息，WiFi信息等均属于非必要个人信息。" +
                        "需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的" +
                        "授权情况单独征求您的同意才开始获取或使用位置信息及WiFi信息。");
            }
        });
    }
}
