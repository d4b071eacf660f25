/*
 * requestPermissions filters the list down to permissions not yet granted, then reports success at
 * once, shows the explanation dialog, or goes straight to the system prompt. The system result
 * comes back through the host's permission callback to notifyCallback, which marks the request in
 * my_config and posts resultCode to the caller's Handler. The dialog is kept in a field so
 * dismissDialogs can close it.
 */
package com.dralario.passview.entity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dralario.netscanner.R;
import com.dralario.passview.adapter.PermissionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for the permissions not yet granted, through the activity or the fragment,
 * with request code 111, which BaseActivity and BaseFragment hand back to notifyCallback. With
 * preEnable a dialog first lists the permissions and what they are for.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 111;
    private Activity activity;
    private Fragment fragment;
    private String[] permissions;
    private Handler callback;
    private int resultCode;
    private boolean preEnable;
    private boolean needUpdate;
    private boolean needKill;
    private Dialog dialog;

    public PermissionHelper(Activity activity, Fragment fragment, String[] permissions, Handler callback,
                            int resultCode, boolean preEnable, boolean needUpdate, boolean needKill) {
        // With a null activity the fragment's activity is used, so at least one must be given and
        // the fragment must be attached.
        this.activity = activity != null ? activity : fragment.getActivity();
        this.fragment = fragment;
        this.permissions = permissions;
        this.callback = callback;
        this.resultCode = resultCode;
        this.preEnable = preEnable;
        this.needUpdate = needUpdate;
        this.needKill = needKill;
    }

    public void requestPermissions() {
        final List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            // Empty entries are skipped and only ungranted permissions go on, e.g. CAMERA granted
            // and LOCATION not leaves just LOCATION.
            if (!TextUtils.isEmpty(permission)
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            // Nothing to ask: the callback fires right away and no prompt or dialog appears.
            notifyCallback();
        } else if (preEnable) {
            showPermissionDialog(denied);
        } else {
            askSystem(denied);
        }
    }

    private void askSystem(List<String> denied) {
        String[] request = denied.toArray(new String[0]);
        // A fragment request routes the result to the fragment's onRequestPermissionsResult, an
        // activity request to the activity's.
        if (fragment != null) fragment.requestPermissions(request, REQUEST_CODE);
        else ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
    }

    private void showPermissionDialog(final List<String> denied) {
        List<PermissionInfo> rows = new ArrayList<PermissionInfo>();
        for (String permission : denied) {
            // Shows the name after the last dot, e.g. android.permission.CAMERA becomes CAMERA.
            rows.add(new PermissionInfo(R.drawable.icon_warn,
                    permission.substring(permission.lastIndexOf('.') + 1), describe(permission)));
        }
        dialog = new Dialog(activity, R.style.MyDailog);
        dialog.setContentView(R.layout.alert_permission);
        ((ListView) dialog.findViewById(R.id.lv_permission)).setAdapter(new PermissionAdapter(rows));
        dialog.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the system prompt so the two do not overlap; the prompt
                // asks for the same filtered list.
                dialog.dismiss();
                askSystem(denied);
            }
        });
        dialog.show();
    }

    private String describe(String permission) {
        // First substring match wins, so ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION share the
        // location text and anything unmatched gets the generic one.
        if (permission.contains("LOCATION")) return "获取位置信息，用于扫描附近的WiFi";
        if (permission.contains("PHONE")) return "读取手机状态，用于统计应用的流量";
        if (permission.contains("STORAGE")) return "读写存储，用于读取二维码图片";
        if (permission.contains("CAMERA")) return "使用相机，用于扫描二维码";
        return "应用功能需要此权限";
    }

    /**
     * Sends resultCode to the callback, whose handler checks the permissions again, and records
     * that the permissions have been asked for.
     */
    public void notifyCallback() {
        // commit writes synchronously before the message is posted, so the handler already sees
        // the flag.
        activity.getSharedPreferences("my_config", Context.MODE_PRIVATE).edit()
                .putBoolean("permission_has_requested", true).commit();
        if (callback != null) callback.sendEmptyMessage(resultCode);
    }

    public void dismissDialogs() {
        // Does nothing when no dialog was ever built.
        if (dialog != null) dialog.dismiss();
    }
}
