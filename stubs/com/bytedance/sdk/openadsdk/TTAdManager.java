/*
 * Stand-in for the Pangle ad SDK's manager (ads are not rebuilt): the loaders it makes never
 * have an ad, so a splash request answers onError.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        // Ignores the timeout, which Pangle honours.
        return (adSlot, listener, timeout) -> listener.onError(-1, "no ad");
    }
}
