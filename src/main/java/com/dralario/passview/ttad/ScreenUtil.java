/*
 * Both sizes divide the display's real pixel count by its density, e.g. 1080 px at density 3.0
 * gives 360 dp.
 */
package com.dralario.passview.ttad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** The whole screen's size in dp, system bars included. */
public class ScreenUtil {
    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightDp(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return metrics.heightPixels / metrics.density;
    }

    /**
     * A fresh DisplayMetrics is filled on each call, so the values follow the current rotation.
     */
    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
