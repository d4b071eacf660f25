/*
 * Static helpers with no shared state: clipboard copy, MD5 of UTF-8 text, the WiFi MAC and
 * gateway, opening the store page, byte-size formatting, the pictures folder, the security type of
 * a saved network, a reachability probe and the ARP cache. Methods that need WiFi fetch
 * WifiManager through the application context on each call.
 */
package com.dralario.passview.ads;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Device, network and storage helpers shared by the activities.
 */
public class DeviceUtils {
    // What WifiInfo reports since Android 6 instead of the real address.
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String md5String(String text) {
        // UTF-8 is fixed so the same text hashes the same on every device, whatever its default
        // charset.
        return ByteHashUtil.hash(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The WiFi MAC as "aa:bb:cc:dd:ee:ff": WifiInfo's, else wlan0's where WifiInfo hides it.
     */
    public static String getMacAddress(Context context) {
        String mac = getWifiManager(context).getConnectionInfo().getMacAddress();
        if (mac == null || HIDDEN_MAC.equals(mac)) {
            try {
                // If wlan0 is missing, has no address or throws, mac stays as WifiInfo gave it,
                // and the final null check turns null into the placeholder.
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                byte[] bytes = wlan == null ? null : wlan.getHardwareAddress();
                if (bytes != null && bytes.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : bytes) {
                        sb.append(String.format("%02x:", b));
                    }
                    // Drops the trailing colon the loop leaves, so six bytes give 17 characters in
                    // the aa:bb:cc:dd:ee:ff form.
                    mac = sb.substring(0, sb.length() - 1);
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return mac == null ? HIDDEN_MAC : mac;
    }

    /**
     * The WiFi gateway from the DHCP info, dotted ("0.0.0.0" when unknown).
     */
    public static String getGatewayIp(Context context) {
        DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo == null ? 0 : dhcpInfo.gateway);
    }

    /**
     * Opens this app's store page and remembers that with has_market = true.
     */
    public static void openMarketRating(Context context, SharedPreferences.Editor editor) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets a context that is not an activity start the store.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // The flag is written only after startActivity returns; without a store app the
            // exception skips it and nothing is saved.
            editor.putBoolean("has_market", true);
            editor.commit();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Each unit is used below the next power of 1024: 1536 gives 1.50KB and 3 * 2^20 gives
        // 3.00MB, while bytes are printed whole without decimals.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        // Everything from 1 GiB up, however large, stays in GB.
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The public pictures folder, created if needed, with a trailing separator.
     */
    public static String getPicturePath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /**
     * 0 = open, 1 = WEP, 2 = WPA/WPA2/WPA3 personal, 3 = enterprise (EAP).
     */
    public static int getSecurityType(WifiConfiguration config) {
        // Key management is checked before WEP keys, so a PSK or SAE network is 2 even if it also
        // carries a WEP key.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) {
            return 2;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }
        // With no key management matched, a first WEP key means WEP, else open.
        return config.wepKeys != null && config.wepKeys[0] != null ? 1 : 0;
    }

    /**
     * Whether the host answers within a second. Blocks; safe to call from many threads.
     */
    public static boolean isReachable(String ip) {
        try {
            // The name is resolved first; an unknown host also lands in the catch and reports
            // false.
            return InetAddress.getByName(ip).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The kernel's ARP cache (/proc/net/arp) as IP -> MAC, incomplete entries left out.
     */
    public static Map<String, String> getArpTable() {
        Map<String, String> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // The data columns are IP address, HW type, flags, HW address, mask and device, so
            // fields[3] is the MAC.
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // All-zero MACs are unresolved entries and skipped; a repeated IP keeps the last
                // line's MAC, and a read error returns whatever was collected so far.
                if (fields.length >= 4 && !"00:00:00:00:00:00".equals(fields[3])) {
                    table.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    public static boolean isChinese(Context context) {
        // Only the language is compared, so zh_CN and zh_TW both count.
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
