/*
 * Stand-in for the UMeng analytics SDK (a service that is not rebuilt): the session calls do
 * nothing and nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
