/*
 * Reports the active network through ConnectivityManager's NetworkInfo and the operator name
 * through TelephonyManager; isConnected is getNetworkType with only fully connected networks
 * counted.
 */
package com.dralario.passview.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network's type and the mobile operator.
 */
public class NetworkTypeUtil {

    /**
     * Returns the ConnectivityManager type of the active network (1 = TYPE_WIFI, 0 = TYPE_MOBILE),
     * or -1 when there is none. A network still connecting counts only when includeConnecting.
     */
    public static int getNetworkType(Context context, boolean includeConnecting) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means no active network; with includeConnecting false, a network still
        // connecting also gives -1.
        if (info == null || !(includeConnecting ? info.isConnectedOrConnecting() : info.isConnected())) {
            return -1;
        }
        return info.getType();
    }

    public static String getOperatorName(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public static boolean isConnected(Context context) {
        // A network that is still connecting counts as not connected here.
        return getNetworkType(context, false) != -1;
    }
}
