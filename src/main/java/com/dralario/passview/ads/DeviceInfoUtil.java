/*
 * Reads fixed values from android.os.Build: the brand, the model and the Android release string,
 * which do not change while the app runs.
 */
package com.dralario.passview.ads;

import android.os.Build;

/**
 * Brand, model and Android version of this device.
 */
public class DeviceInfoUtil {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
