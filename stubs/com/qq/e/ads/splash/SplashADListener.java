/* Stand-in for the Tencent ad SDK's splash callbacks, as ResumeActivity implements them. */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADPresent();

    void onADDismissed();

    void onNoAD(AdError error);

    void onADLoaded(long expireTime);

    void onADExposure();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
