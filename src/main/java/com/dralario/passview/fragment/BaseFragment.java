/*
 * Base class for fragments that supplies shared helpers: a permission check, permission requests
 * delegated to PermissionHelper, a warning dialog with an optional "don't show again" choice saved
 * in the my_config preferences, and banner or native ad loading. Subclasses call these from their
 * own setup. onDestroyView dismisses open dialogs and releases the ads, and the configuration and
 * permission-result callbacks forward to the native ad and the permission helper. showWarnDialog
 * sets the preferences editor and the unShowAgain flag that saveUnShowAgain uses, so a choice can
 * only be saved after a dialog has been built.
 */
package com.dralario.passview.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.banner.BannerAd;
import com.dralario.passview.entity.PermissionHelper;
import com.dralario.passview.nativead.NativeBannerAd;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    private BannerAd bannerAd;
    private NativeBannerAd nativeAd;
    private PermissionHelper permissionRequest;
    private java.util.List<String> pendingPermissions = new ArrayList<>();
    private java.util.List<String> deniedPermissions = new ArrayList<>();
    private boolean permissionChecked = true;
    private boolean dialogShown = false;
    /**
     * Holds the current "don't show again" state. showWarnDialog loads it from preferences, the
     * checkbox row toggles it, and saveUnShowAgain writes it.
     */
    public boolean unShowAgain = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    public Dialog warnDialog;
    private Dialog dialog;
    FrameLayout bannerContainer;
    String adPosition;

    /**
     * On API 23 and later, this returns false as soon as one non-empty permission is not granted,
     * and empty entries are skipped. For example, ["", CAMERA] with camera denied gives false.
     * Below API 23, or while the fragment has no activity, it returns true without checking.
     */
    public boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            for (String permission : permissions) {
                if (!TextUtils.isEmpty(permission) && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        return true;
    }

    public void dismissWarnDialog() {
        if (warnDialog != null) warnDialog.dismiss();
    }

    /**
     * Resolves the label through its resource id. A label given as a literal string has labelRes
     * 0, which makes getString throw, so the method returns null, as it does on any other
     * exception.
     */
    public String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void requestPermissions(String[] permissions, Handler callBack, int resultCode, boolean preEnable, boolean needUpdate) {
        // The helper is stored so that onRequestPermissionsResult and onDestroyView can reach it.
        // Each call replaces the previous helper.
        permissionRequest = new PermissionHelper(null, this, permissions, callBack, resultCode, preEnable, needUpdate, true);
        permissionRequest.requestPermissions();
    }

    /**
     * Writes only a true choice, and only for a non-null key, so unchecking never removes a stored
     * true. It relies on preferencesEditor having been set by an earlier showWarnDialog call.
     */
    public void saveUnShowAgain(String cacheKey) {
        if (cacheKey != null) {
            if (this.unShowAgain) {
                preferencesEditor.putBoolean(cacheKey, this.unShowAgain);
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Ads load only while showAds is set. adType 2 loads a banner, 1 loads a native ad, and
     * any other value loads nothing; rootView must contain bannerContainer.
     */
    public void loadBanner(View rootView, String adPos) {
        if (MyApplication.getInstance().showAds) {
            bannerContainer = (FrameLayout) rootView.findViewById(R.id.bannerContainer);
            // The native branch reads this field rather than the parameter; both hold the same id
            // here.
            adPosition = adPos;

            if (MyApplication.getInstance().adType == 2) {
                bannerAd = new BannerAd(getActivity(), bannerContainer);
                bannerAd.loadBanner(adPos);
            } else if (MyApplication.getInstance().adType == 1) {
                nativeAd = new NativeBannerAd(this.getActivity(), bannerContainer);
                nativeAd.loadBanner(adPosition).loadAD();
            }
        }
    }

    /**
     * cancelable sets whether back or an outside tap can dismiss. A null or empty cacheKey hides the
     * "don't show again" row. Only the default cancel handler saves that choice; a custom
     * negListener or posListener does not.
     */
    public void showWarnDialog(String content, String posStr, String negStr
            , View.OnClickListener posListener, View.OnClickListener negListener, final String cacheKey, boolean cancelable) {
        warnDialog = new Dialog(getActivity(), R.style.MyDailog);
        warnDialog.setContentView(R.layout.alert_warn);
        warnDialog.setCancelable(cancelable);

        // Preferences and editor are fetched again on every call. unShowAgain is reset from the
        // value stored for cacheKey, defaulting to false.
        preferences = getActivity().getSharedPreferences("my_config", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        unShowAgain = preferences.getBoolean(cacheKey, false);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = warnDialog.getWindow().getAttributes();
        // Stretches the dialog to the full display width; the height is left unchanged here.
        params.width = display.getWidth();
        warnDialog.getWindow().setAttributes(params);
        LinearLayout layoutUnShowAgain = (LinearLayout) warnDialog.findViewById(R.id.layout_unShowAgain);
        final ImageView checker = (ImageView) warnDialog.findViewById(R.id.img_checker);
        TextView yesText = (TextView) warnDialog.findViewById(R.id.tv_yes);
        TextView cancleText = (TextView) warnDialog.findViewById(R.id.tv_cancle);
        TextView contentText = (TextView) warnDialog.findViewById(R.id.tv_warn);
        View view = warnDialog.findViewById(R.id.view_unShowAgain);
        contentText.setText(content);
        yesText.setText(posStr);
        cancleText.setText(negStr);
        yesText.setOnClickListener(posListener);
        // In the default handler the choice is saved before dismissWarnDialog runs. That method
        // only closes the dialog and leaves the fields intact.
        if (negListener == null) {
            cancleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveUnShowAgain(cacheKey);
                    dismissWarnDialog();
                }
            });
        } else {
            cancleText.setOnClickListener(negListener);
        }

        // The checkbox row is shown only for a non-empty key whose stored choice is still false.
        // Once true has been saved, the row stays hidden and view_unShowAgain is shown in its
        // place.
        if (!TextUtils.isEmpty(cacheKey) && !unShowAgain) {
            view.setVisibility(View.GONE);
            layoutUnShowAgain.setVisibility(View.VISIBLE);
            layoutUnShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the flag and swaps the checkbox image. Nothing is stored
                    // until saveUnShowAgain runs.
                    if (unShowAgain) {
                        checker.setBackgroundResource(R.drawable.checkbox_empty);
                        unShowAgain = false;
                    } else {
                        checker.setBackgroundResource(R.drawable.checkbox_checked);
                        unShowAgain = true;
                    }
                }
            });
        } else {
            layoutUnShowAgain.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        warnDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the native ad is told about the change; a banner ad is left as it is.
        if (nativeAd != null) {
            nativeAd.updateLayoutParams();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are dismissed and cleared together with the view, so none stays open over a
        // screen whose views are gone.
        if (warnDialog != null) {
            warnDialog.dismiss();
            warnDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if(permissionRequest != null){
            permissionRequest.dismissDialogs();
        }

        // The ads are released, but the fields are not cleared. A later view gets new ad objects
        // only through another loadBanner call.
        if (bannerAd != null) {
            bannerAd.destroyBanner();
        }
        if (nativeAd != null) {
            nativeAd.removeBanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 111 is forwarded. Forwarding assumes requestPermissions has already
        // set permissionRequest.
        if (requestCode == 111) {
            permissionRequest.notifyCallback();
        }
    }
}
