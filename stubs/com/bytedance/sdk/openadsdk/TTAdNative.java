/* Stand-in for the Pangle ad SDK's ad loader type, with the splash callbacks as ResumeActivity implements them. */
package com.bytedance.sdk.openadsdk;

/**
 * Only the splash load exists, unlike Pangle's wider loader.
 */
public interface TTAdNative {
    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);

    interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);

        void onTimeout();
    }
}
