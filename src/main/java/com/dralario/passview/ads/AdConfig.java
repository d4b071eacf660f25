/*
 * Process-wide static settings the ad code reads; custom download confirmation stays off and no
 * listener is set until code assigns them.
 */
package com.dralario.passview.ads;

import com.qq.e.comm.compliance.DownloadConfirmListener;

/** Ad SDK settings: with useCustomConfirm set, a loaded splash ad asks confirmListener before a download. */
public class AdConfig {
    public static boolean useCustomConfirm = false;
    public static DownloadConfirmListener confirmListener;
}
