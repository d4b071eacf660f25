/*
 * Builds on the browse-mode WiFi tab by taking its inflated view and re-pointing rows at full-mode
 * activities through the inherited open helper, plus two rows with their own handling. The signal
 * row passes the current SSID to WifiQualityActivity, the image row asks MainActivity's static
 * handler to pick a QR picture, and checkerIntent supplies the WiFi checker screen to the parent
 * with the SSID as wifiName.
 */
package com.dralario.passview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.DevicesActivity;
import com.dralario.passview.activity.GetWiFiQRcodeHelperActivity;
import com.dralario.passview.activity.IPSearchActivity;
import com.dralario.passview.activity.MacSearchActivity;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.NetInfoActivity;
import com.dralario.passview.activity.PingActivity;
import com.dralario.passview.activity.PwdBackupActivity;
import com.dralario.passview.activity.SpeedTestActivity;
import com.dralario.passview.activity.WifiCheckerActivity;
import com.dralario.passview.activity.WifiQualityActivity;
import com.dralario.passview.ads.WifiHelper;
import com.dralario.passview.browsemode.BrowseNetManagerFragment;

/**
 * Full-mode WiFi tab: the browse-mode screen with its rows pointed at the full-mode screens.
 * uiHandler is the inherited static field, so the status tick reaches this screen too.
 */
public class NetManagerFragment extends BrowseNetManagerFragment {

    public static NetManagerFragment newInstance() {
        return new NetManagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must inflate the layout first, since every row below is looked up in the view
        // it returns.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        open(rootView, R.id.llayout_manager, PwdBackupActivity.class);
        open(rootView, R.id.llayout_net, NetInfoActivity.class);
        open(rootView, R.id.llayout_devices, DevicesActivity.class);
        open(rootView, R.id.llayout_speed, SpeedTestActivity.class);
        open(rootView, R.id.llayout_ping, PingActivity.class);
        open(rootView, R.id.llayout_mac, MacSearchActivity.class);
        open(rootView, R.id.llayout_ip, IPSearchActivity.class);
        open(rootView, R.id.llayout_manual_view, GetWiFiQRcodeHelperActivity.class);
        rootView.findViewById(R.id.llayout_signal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WifiQualityActivity.class);
                // connectedSsid is read at tap time, so the extra is null when WiFi is not
                // connected at that moment.
                intent.putExtra("ssid", connectedSsid());
                startActivity(intent);
            }
        });
        // The tap posts message 1112 to MainActivity's static handler only while it is set;
        // otherwise nothing happens.
        rootView.findViewById(R.id.llayout_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 从相册选取WiFi二维码图片
                if (MainActivity.activityHandler != null)
                    MainActivity.activityHandler.sendEmptyMessage(1112);
            }
        });
        return rootView;
    }

    @Override
    protected Intent checkerIntent() {
        // Built on each call, so wifiName reflects the connection at that time and is null without
        // WiFi.
        Intent intent = new Intent(getActivity(), WifiCheckerActivity.class);
        intent.putExtra("wifiName", connectedSsid());
        return intent;
    }

    /**
     * The connected SSID without quotes, or null when no WiFi is connected.
     */
    private String connectedSsid() {
        // A new WifiHelper reads the connection when constructed, so the SSID is current;
        // isConnected asks ConnectivityManager about the WiFi network rather than the cached
        // snapshot.
        WifiHelper wifiHelper = new WifiHelper(getContext());
        return wifiHelper.isConnected() ? wifiHelper.getSsid() : null;
    }
}
