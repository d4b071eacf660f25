/*
 * Reuses the browse-mode tools screen for full mode: the parent class inflates the layout, then
 * this subclass reveals the WiFi blocks and binds eight rows to the full-mode activities. Tests
 * look this tab up by exact class, so it is told apart from its parent even though it inherits the
 * same layout.
 */
package com.dralario.passview.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.AppsDataActivity;
import com.dralario.passview.activity.AppsInfoActivity;
import com.dralario.passview.activity.IPSearchActivity;
import com.dralario.passview.activity.MacSearchActivity;
import com.dralario.passview.activity.PingActivity;
import com.dralario.passview.activity.WifiCheckerActivity;
import com.dralario.passview.activity.WifiQualityActivity;
import com.dralario.passview.activity.WifiStrongActivity;
import com.dralario.passview.browsemode.ToolsFragment;

/**
 * Full-mode tools tab: the browse-mode screen with the WiFi sections shown and its rows pointed
 * at the full-mode screens.
 */
public class ToolFragment extends ToolsFragment {

    /**
     * Plain factory; the fragment takes no arguments, so nothing is put in a bundle.
     */
    public static ToolFragment newInstance() {
        return new ToolFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything after this line depends on the view super inflated: findViewById searches
        // only that tree, so each id here must exist in the parent's layout.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.layout_wifi).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layout_wifi_tool).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.view_wifi).setVisibility(View.VISIBLE);
        open(rootView, R.id.llayout_signal, WifiQualityActivity.class);
        open(rootView, R.id.llayout_stronger, WifiStrongActivity.class);
        open(rootView, R.id.llayout_check, WifiCheckerActivity.class);
        open(rootView, R.id.llayout_ping, PingActivity.class);
        open(rootView, R.id.llayout_mac, MacSearchActivity.class);
        open(rootView, R.id.llayout_ip, IPSearchActivity.class);
        open(rootView, R.id.layout_appManager, AppsInfoActivity.class);
        open(rootView, R.id.layout_appDatas, AppsDataActivity.class);
        return rootView;
    }
}
