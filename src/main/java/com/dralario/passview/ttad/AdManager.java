/*
 * The manager is created once, when the class loads, and every get call returns that same object.
 */
package com.dralario.passview.ttad;

import com.bytedance.sdk.openadsdk.TTAdManager;

/** Holds the one Pangle ad manager of the app. */
public class AdManager {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager get() {
        return manager;
    }
}
