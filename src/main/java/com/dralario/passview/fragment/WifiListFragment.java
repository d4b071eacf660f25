/*
 * Static field shared by every caller, so a handler assigned anywhere would be seen app-wide.
 */
package com.dralario.passview.fragment;

import android.os.Handler;

/**
 * Holds the handler MainActivity sends "connect to this hotspot" (what 9, obj PasswordBackup) to.
 * It is never set, so MainActivity skips the send.
 */
public class WifiListFragment {
    public static Handler uiHandler;
}
