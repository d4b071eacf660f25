/*
 * Test screen with one button per WifiHelper call, so each call can be triggered by hand, plus a
 * button that asks for the two location permissions. Each Wi-Fi button calls its helper method or
 * methods, ignores what they return and shows a long toast naming a call. The permission button
 * hands permissionHandler and the code 1111 to requestPermissions from BaseActivity. The handler
 * then shows a confirmation toast once hasPermissions reports the whole list granted.
 */
package com.dralario.passview.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.ads.WifiHelper;

public class TestActivity extends BaseActivity {

    private WifiHelper wifiUtils;

    /**
     * Both location permissions are requested together. The handler's toast appears only when
     * hasPermissions accepts every entry in this array.
     */
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private String[] emptyPermissions = new String[0];

    /**
     * This is built while the activity object is constructed on the main thread, so the Handler
     * uses the main looper and its toast may touch the UI directly. Overriding dispatchMessage but
     * still calling super keeps the normal callback and handleMessage routing before the extra
     * check.
     */
    private Handler permissionHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // Only messages whose what is 1111, the code passed by the permission button, are
            // acted on. Any other message passes through untouched.
            if (msg.what == 1111) {
                if (hasPermissions(permissions)){
                    Toast.makeText(TestActivity.this, "授权完成，可以操作", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        wifiUtils = new WifiHelper(this);

        findViewById(R.id.tv_wifiUtils_WifiStartScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiUtils.startScan();
                Toast.makeText(TestActivity.this, "测试WifiStartScan", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_wifiUtils_getConnectedInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiUtils.getConfiguration();
                Toast.makeText(TestActivity.this, "测试getConfiguration", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_wifiUtils_isWifiEnabled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiUtils.isWifiEnabled();
                Toast.makeText(TestActivity.this, "测试isWifiEnabled", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_wifiUtils_getScanResults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiUtils.getScanResults();
                Toast.makeText(TestActivity.this, "测试getScanResults", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_wifiUtils_getWifiState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiUtils.getWifiState();
                Toast.makeText(TestActivity.this, "测试getWifiState", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_wifiUtils_isWifiConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One tap runs all five connected-network queries in a row, and none of their
                // results is kept here.
                wifiUtils.isWifiConnect();
                wifiUtils.getConnectedMacAddr();
                wifiUtils.getConnectedSsid();
                wifiUtils.getConnectedBssid();
                wifiUtils.getConnectedIpAddress();
                Toast.makeText(TestActivity.this, "测试getConnectedMacAddr", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.tv_getPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the permission list, the handler and its matching 1111 code to
                // BaseActivity; the three flags are passed on as given.
                requestPermissions(permissions, permissionHandler, 1111, true, false, true);
            }
        });
    }
}
