/*
 * Stand-in for the Tencent ad SDK's splash ad (ads are not rebuilt): it never has an ad, so
 * fetchAndShowIn answers onNoAD and the caller goes on without one.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener listener;

    public SplashAD(Activity activity, View skipContainer, String appId, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        // The callback runs at once, inside fetchAndShowIn, rather than after a network fetch as
        // in the SDK.
        listener.onNoAD(new AdError("no ad"));
    }

    public void setDownloadConfirmListener(DownloadConfirmListener confirmListener) {
    }
}
