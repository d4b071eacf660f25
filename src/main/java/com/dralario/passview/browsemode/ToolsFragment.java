/*
 * Builds the browse-mode tools screen. onCreateView inflates the layout, looks up each row once
 * into fields, hides the Wi-Fi sections and attaches click handlers. Six rows each open a matching
 * Browse activity, while the two app rows only show an agreement prompt through the inherited
 * showAgreementDialog. The channel meta-data value is read into a field along the way.
 */
package com.dralario.passview.browsemode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dralario.netscanner.R;

public class ToolsFragment extends AlertFragment {
    private View rootView;
    private Context context;
    private LinearLayout signalLayout, strongerLayout, checkLayout, pingLayout, macLayout, ipLayout, wifiLayout;

    private LinearLayout appManagerLayout, appDatasLayout, wifiToolLayout;
    private String channel;
    private View wifiView;

    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(
                R.layout.fragment_tools, container, false);
        // Kept in a field because the click handlers below build their intents from it when a row
        // is tapped, not when the handler is created.
        context = getActivity();
        signalLayout = (LinearLayout) rootView.findViewById(R.id.llayout_signal);
        strongerLayout = (LinearLayout) rootView.findViewById(R.id.llayout_stronger);
        checkLayout = (LinearLayout) rootView.findViewById(R.id.llayout_check);
        pingLayout = (LinearLayout) rootView.findViewById(R.id.llayout_ping);
        macLayout = (LinearLayout) rootView.findViewById(R.id.llayout_mac);
        ipLayout = (LinearLayout) rootView.findViewById(R.id.llayout_ip);

        appManagerLayout = (LinearLayout) rootView.findViewById(R.id.layout_appManager);
        appDatasLayout = (LinearLayout) rootView.findViewById(R.id.layout_appDatas);

        // Reads the UMENG_CHANNEL entry from the application meta-data. Any exception, including
        // one from a missing meta-data bundle, is printed and leaves channel null.
        try {
            channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Wi-Fi sections are hidden in browse mode
        wifiLayout = (LinearLayout) rootView.findViewById(R.id.layout_wifi);
        wifiToolLayout = (LinearLayout) rootView.findViewById(R.id.layout_wifi_tool);
        wifiView = rootView.findViewById(R.id.view_wifi);
        // All three views are set to GONE rather than INVISIBLE, so they also take no space in the
        // layout.
        wifiLayout.setVisibility(View.GONE);
        wifiToolLayout.setVisibility(View.GONE);
        wifiView.setVisibility(View.GONE);

        // Each of the six tool rows launches its own Browse activity with a plain intent and no
        // extras, so the fragment passes no data to them.
        signalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowseWifiQualityActivity.class);
                startActivity(intent);
            }
        });

        strongerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowseWifiStrongActivity.class);
                startActivity(intent);
            }
        });

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowseWifiCheckerActivity.class);
                startActivity(intent);
            }
        });

        pingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowsePingActivity.class);
                startActivity(intent);
            }
        });

        macLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowseMacSearchActivity.class);
                startActivity(intent);
            }
        });

        ipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BrowseIPSearchActivity.class);
                startActivity(intent);
            }
        });

        // The two app rows start no activity. Both only hand the same fixed notice text to
        // showAgreementDialog, inherited from AlertFragment, so any further step depends on that
        // method.
        appManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog(context, "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中应用列表信息属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，才会获取应用信息列表信息。");
            }
        });

        appDatasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog(context, "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中应用列表信息属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，才会获取应用信息列表信息。");
            }
        });


        // The view is returned unattached, because inflate was called with attachToRoot false.
        return rootView;
    }

}
