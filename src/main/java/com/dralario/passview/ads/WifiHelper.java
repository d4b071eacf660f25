/*
 * Thin wrapper over WifiManager and ConnectivityManager, both taken from the application context.
 * Connection details come from a cached WifiInfo: init fills it in the constructor, getSsid,
 * getBssid and getIpAddressInt read that snapshot as it was, and the getConnected methods call
 * init first so they report the current connection. Switch, scan and state methods go straight to
 * the system on each call.
 */
package com.dralario.passview.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.List;

/**
 * WiFi switch, scan and connection state over WifiManager and ConnectivityManager.
 */
public class WifiHelper {
    public enum WifiCipherType {
        /**
         * The cipher classes getCipherType sorts an access point into.
         */
        WIFI_CIPHER_WEP, WIFI_CIPHER_WPA, WIFI_CIPHER_NOPASS
    }

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Snapshot of the connection, unchanged until init runs again.
     */
    private WifiInfo wifiInfo;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        init();
    }

    /**
     * Re-reads the connection info that getSsid, getBssid and getIpAddressInt report.
     */
    public void init() {
        wifiInfo = wifiManager.getConnectionInfo();
    }

    public void openWifi() {
        // Only calls setWifiEnabled when the state would change.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void closeWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    public void enableWifi() {
        openWifi();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * Whether WiFi is connected to an access point.
     */
    public boolean isWifiConnect() {
        // Asks for the WiFi network specifically, so it can be true even when another network is
        // the active one.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public boolean isConnected() {
        return isWifiConnect();
    }

    /**
     * Whether any network (WiFi or mobile) is connected.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the active network is WiFi.
     */
    public boolean isWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Unlike isWifiConnect, this checks only the type of the active network, not that it is
        // connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * The last scan's access points; may be null.
     */
    public List<ScanResult> getScanResults() {
        // Returns what the last completed scan found, which need not be the scan startScan just
        // asked for.
        return wifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguration() {
        return wifiManager.getConfiguredNetworks();
    }

    public int getIpAddressInt() {
        // Little-endian int from the cached snapshot; Formatter.formatIpAddress turns it into
        // dotted form.
        return wifiInfo.getIpAddress();
    }

    /**
     * The SSID without the quotes that WifiInfo puts around it.
     */
    public String getSsid() {
        String ssid = wifiInfo.getSSID();
        // A null SSID stays null instead of throwing.
        return ssid == null ? null : ssid.replace("\"", "");
    }

    public String getBssid() {
        return wifiInfo.getBSSID();
    }

    /**
     * The SSID of the current connection as WifiInfo gives it (in quotes when it is UTF-8).
     */
    public String getConnectedSsid() {
        // Refreshes the snapshot, so later getSsid and getBssid calls also see this connection.
        init();
        return wifiInfo.getSSID();
    }

    public String getConnectedBssid() {
        init();
        return wifiInfo.getBSSID();
    }

    public String getConnectedMacAddr() {
        init();
        return wifiInfo.getMacAddress();
    }

    public String getConnectedIpAddress() {
        init();
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    /**
     * The access point's cipher, read from its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]".
     */
    public WifiCipherType getCipherType(ScanResult result) {
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // WEP is tested first; anything mentioning PSK, WPA or SAE is WPA, and the rest, such as
        // "[ESS]" or a null string, is open.
        if (capabilities.contains("WEP")) {
            return WifiCipherType.WIFI_CIPHER_WEP;
        } else if (capabilities.contains("PSK") || capabilities.contains("WPA") || capabilities.contains("SAE")) {
            return WifiCipherType.WIFI_CIPHER_WPA;
        }
        return WifiCipherType.WIFI_CIPHER_NOPASS;
    }
}
