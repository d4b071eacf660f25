/* Stand-in for the Tencent ad SDK's init entry point (ads are not rebuilt): initWith does nothing. */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public boolean initWith(Context context, String appId) {
        // Always true here, with neither argument checked.
        return true;
    }
}
