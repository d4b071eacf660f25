/*
 * Shows the signal-boost screen and turns progress messages into percent text and stage titles.
 * onCreate publishes this instance's messageHandler through the static progressHandler and draws
 * three ascending stage limits. A message with what 1 and an integer progress in msg.obj picks a
 * stage by comparing that value with the limits, and a value of 100 ends the run. onResume sets
 * the permission text and makes the start button open the inherited agreement dialog; onDestroy
 * unpublishes the handler.
 */
package com.dralario.passview.browsemode;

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

import com.dralario.netscanner.R;
import com.dralario.passview.myview.CircleProgressButton;

public class BrowseWifiStrongActivity extends AgreementActivity {

    /**
     * Static, so it refers to the handler of the most recently created instance; cleared when
     * that instance is destroyed.
     */
    public static Handler progressHandler;
    private TextView processText,processTitle,wifiText;
    private Animation roundAnimation;
    private CircleProgressButton circleButton;
    private Button startButton;
    private Context context;
    private boolean started = false,running = false;
    private View roundCircleView;
    private float calibrateLimit,optimizeLimit,connectLimit;
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifistrong);

        context = BrowseWifiStrongActivity.this;
        // messageHandler is set by a field initializer, so it already exists here. Its no-argument
        // Handler was bound to the looper of the main thread that built the activity.
        progressHandler = messageHandler;

        roundAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading4);
        roundCircleView = findViewById(R.id.view_round_circle);
        circleButton = findViewById(R.id.button_1);
        processText = findViewById(R.id.tv_process);
        processTitle = findViewById(R.id.tv_process_title);
        wifiText = findViewById(R.id.tv_wifi);
        startButton = findViewById(R.id.btn_start);

        showTitle("信号增强");
        // Ascending stage limits, drawn as the full screen's boost draws them.
        calibrateLimit = (float) (0.125 + Math.random() * 0.25);
        // The three ranges don't overlap, so calibrateLimit < optimizeLimit < connectLimit always
        // holds. For example, draws of 0.2, 0.5 and 0.75 put the stage boundaries at 20, 50 and 75
        // percent.
        optimizeLimit = (float) (0.375 + Math.random() * 0.25);
        connectLimit = (float) (0.625 + Math.random() * 0.25);

    }

    // Shows the enhancement stage for the progress value carried in msg.obj
    private Handler messageHandler = new Handler() {
        // Because dispatchMessage is overridden instead of handleMessage, Runnables posted to this
        // handler are not run; only what and obj are read.
        @Override
        public void dispatchMessage(Message msg) {
            if(msg.what == 1) {
                processText.setVisibility(View.VISIBLE);
                processText.setText(msg.obj + "%");
                // msg.obj must be non-null and print as a whole number, or toString or parseInt
                // throws.
                int value = Integer.parseInt(msg.obj.toString());
                // With limits of 20, 50 and 75: values 1 to 20 show the first stage title, 21 to
                // 50 the second, 51 to 75 the third and 76 to 99 the fourth. A value of 0, a
                // negative value or a value over 100 leaves the title as it was.
                if(value > 0 && value <= calibrateLimit * 100) {
                    processTitle.setText("无线模块校准");
                } else if(value > calibrateLimit * 100 && value <= optimizeLimit * 100) {
                    processTitle.setText("优化无线模块");
                } else if(value > optimizeLimit * 100 && value <= connectLimit * 100) {
                    processTitle.setText("优化网络连接");
                } else if(value > connectLimit * 100 && value < 100) {
                    processTitle.setText("优化硬件连接");
                } else if(value == 100) {
                    // Only exactly 100 ends the run: running is cleared, the ring animation stops
                    // and the button text is reset.
                    running = false;
                    // A random whole number from 0 to 19, shown as the boost percentage.
                    int signalImprove = (int)(20 * Math.random());
                    processTitle.setText("信号增强" + signalImprove + "%");
                    processText.setText("优化完成");
                    roundCircleView.clearAnimation();
                    startButton.setText("开始增强");
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        wifiText.setText("因系统限制,需要位置权限才能获取WiFi信息进行信号增强");
        startButton.setText("获取位置权限");

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreementDialog("根据《常见类型移动互联网应用程序必要个人信息范围规定》" +
                        "本APP属于实用工具类型，该类型应用中位置信息，WiFi信息等均属于非必要个人信息。" +
                        "需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的" +
                        "授权情况单独征求您的同意才开始获取或使用位置信息及WiFi信息。");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points at this instance's handler. If an older
        // instance is destroyed after a newer one's onCreate, the newer handler stays in place.
        if (progressHandler == messageHandler) progressHandler = null;
    }
}
