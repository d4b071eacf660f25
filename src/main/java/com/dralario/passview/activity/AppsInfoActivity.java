/*
 * Lists installed non-system apps with the newest install first. Tapping an entry opens
 * processDialog with actions: launch the app, open its system settings page, open a store page,
 * copy its package name, signature hash or name, or uninstall after confirming in deleteDialog.
 * loadApps scans packages on a background thread and hashes each app's first signing certificate
 * through getSignatureHash. Swipe-to-refresh and a what-1 message to activeHandler both rerun
 * loadApps.
 */
package com.dralario.passview.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.adapter.AppInfoAdapter;
import com.dralario.passview.ads.ByteHashUtil;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.entity.AppInfo;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsInfoActivity extends BaseActivity  implements SwipeRefreshLayout.OnRefreshListener{
    private SwipeRefreshLayout refreshLayout;
    private List<AppInfo> apps;
    private RecyclerView recyclerView;
    private AppInfoAdapter adapter;
    private Context context;
    /**
     * Confirm dialog for uninstalling. It is rebuilt each time uninstall is chosen and dismissed
     * in onDestroy.
     */
    private Dialog deleteDialog;
    /**
     * Per-app action dialog. It is rebuilt on every item tap and dismissed in onDestroy.
     */
    private Dialog processDialog;
    /**
     * Static, so it points at the latest live instance's handler. what 1 reloads the list.
     */
    public static Handler activeHandler;

    /**
     * Built on the main thread during construction. Only what 1 is handled, and it reruns
     * loadApps.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadApps();
                    break;
            }
        }
    };

    /**
     * Returns null for a null or empty name, for an unknown package or for a null PackageInfo.
     * Otherwise it returns the signatures array filled by the package manager.
     */
    private Signature[] getSignatures(Context ctx, String pkgName) {
        boolean valid = (pkgName != null && pkgName.length() != 0);
        if (!valid)
            return null;
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info;
        try {
            // Without GET_SIGNATURES info.signatures is not filled.
            info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
        if (info == null)
            return null;
        return info.signatures;
    }

    /**
     * Only sigs[0] is hashed, so an app with several signers gets the hash of its first. Null
     * comes back when no signature is found, and that null is what loadApps stores through
     * setHash.
     */
    private String getSignatureHash(String pkgName) {
        Signature[] sigs = getSignatures(this, pkgName);
        if ((sigs == null) || (sigs.length == 0))
            return null;
        return ByteHashUtil.hash(sigs[0].toByteArray());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_info);
        MyApplication.getInstance().addActivity(this);
        // adType 2 and 1 each pick a banner id, and any other value loads no banner.
        if(MyApplication.getInstance().adType == 2)
            loadBanner("948476938");
        else if(MyApplication.getInstance().adType == 1)
            loadBanner("7093329899715637");
        context = this;
        // Published so other code can post what 1 here. onDestroy clears it only while it still
        // holds this handler.
        activeHandler = messageHandler;
        recyclerView =(RecyclerView) findViewById(R.id.recyclerview);
        setupTitleBar("应用管理");
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlayout_swipe_refresh);
        // 顶部刷新的样式
        refreshLayout.setColorSchemeResources(R.color.colorRed, R.color.colorYellow, R.color.colorGreen);
        // 设置监听事件
        refreshLayout.setOnRefreshListener(this);
        apps = new ArrayList<>();
        adapter = new AppInfoAdapter(this,apps);
        recyclerView.setAdapter(adapter);
        MyLayoutManager layoutManager = new MyLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(context, LinearLayoutManager.VERTICAL,
                1,
                getResources().getColor(R.color.default_line_fg)));
        // Any earlier action dialog is closed before a new one is built for the tapped app, so
        // only one stays open.
        adapter.setOnItemClickListener(new AppInfoAdapter.AppInfoClickListener() {
            @Override
            public void onItemClick(final AppInfo appInfo) {
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }
                showProcessDialog(appInfo);
                // showProcessDialog only builds the dialog, so it is shown here.
                processDialog.show();

            }
        });
        loadApps();

    }
    /**
     * Clears the shared adapter list on the UI thread and tells the adapter. The background scan
     * then builds a fresh list that is added in onPostExecute.
     */
    private void loadApps() {
        new AsyncTask<Object, List<AppInfo>, List<AppInfo>>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread. It empties the shared list and starts the spinner before
                // the scan.
                apps.clear();
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(true);
            }
            @Override
            protected List<AppInfo> doInBackground(Object... params) {
                List<AppInfo> appList = new ArrayList<>();
                // Packages are fetched with flags 0. Signatures are looked up per package inside
                // getSignatureHash.
                List<PackageInfo> packs =context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packInfo : packs) {
                    if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setName(packInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                        appInfo.setIcon(packInfo.applicationInfo.loadIcon(context.getPackageManager()));
                        appInfo.setPath(packInfo.packageName);
                        appInfo.setSignature(packInfo.versionName);
                        appInfo.setInstallTime(packInfo.firstInstallTime);
                        // Each kept package costs a second getPackageInfo call, made with
                        // GET_SIGNATURES.
                        appInfo.setHash(getSignatureHash(packInfo.packageName));
                        appList.add(appInfo);
                        // The list is sorted again after every add, so it is newest-first when
                        // returned. Install times of 1000, 5000 and 3000 come out as 5000, 3000,
                        // 1000.
                        Collections.sort(appList, new Comparator<AppInfo>() {
                            @Override
                            public int compare(AppInfo o1, AppInfo o2) {
                                return o2.getInstallTime().compareTo(o1.getInstallTime());
                            }
                        });
                    }
                }
                return appList;
            }
            @Override
            protected void onPostExecute(List<AppInfo> result) {
                // Runs on the UI thread, after doInBackground has returned its finished list.
                apps.addAll(result);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }.execute();
    }






    /**
     * 显示删除应用弹框
     */
    private void showDeleteDialog(final AppInfo appInfo) {
        // Each call builds a full-width dialog for one app and overwrites deleteDialog. Callers
        // show it afterwards.
        deleteDialog = new Dialog(context, R.style.MyDailog);
        deleteDialog.setContentView(R.layout.alert_delete);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = deleteDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        deleteDialog.getWindow().setAttributes(lp);
        TextView tv_warn = (TextView) deleteDialog.findViewById(R.id.tv_warn);
        tv_warn.setText("确定要删除\"" + appInfo.getName() + "\"吗？");
        TextView tv_yes = (TextView) deleteDialog.findViewById(R.id.tv_yes);
        TextView tv_cancle = (TextView) deleteDialog.findViewById(R.id.tv_cancle);
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DELETE);
                // ACTION_DELETE with a package: URI hands the removal of that package to the
                // system uninstaller, using request code 0.
                intent.setData(Uri.parse("package:" + appInfo.getPath()));
                startActivityForResult(intent,0);
                deleteDialog.dismiss();
            }
        });

        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

    }

    /**
     * 显示应用管理弹框
     */
    private void showProcessDialog(final AppInfo appInfo) {
        // Each call builds a new action dialog bound to this appInfo and overwrites processDialog.
        // Each action closes it after acting.
        processDialog = new Dialog(context, R.style.MyDailog);
        processDialog.setContentView(R.layout.alert_app_process);
        TextView tv_appName = (TextView) processDialog.findViewById(R.id.tv_appName);
        TextView tv_start = (TextView) processDialog.findViewById(R.id.tv_start);
        TextView tv_sysInfo = (TextView) processDialog.findViewById(R.id.tv_sysInfo);
        TextView tv_gotoMarket = (TextView) processDialog.findViewById(R.id.tv_gotoMarket);
        TextView tv_copyPackageName = (TextView) processDialog.findViewById(R.id.tv_copyPackageName);
        TextView tv_copySignature = (TextView) processDialog.findViewById(R.id.tv_copySignature);
        TextView tv_copyAppName = (TextView) processDialog.findViewById(R.id.tv_copyAppName);
        TextView tv_unInstall = (TextView) processDialog.findViewById(R.id.tv_unInstall);
        TextView tv_cancle = (TextView) processDialog.findViewById(R.id.tv_cancle);
        tv_appName.setText(appInfo.getName());
        // 启动app
        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the package has no launcher entry.
                // In that case nothing starts, but the dialog still closes.
                Intent startIntent = getPackageManager().getLaunchIntentForPackage(appInfo.getPath());
                if (startIntent != null) {
                    // NEW_TASK with RESET_TASK_IF_NEEDED brings the target's task forward as a
                    // launcher would, and CLEAR_TOP drops activities above the launched one.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(startIntent);
                }
                processDialog.dismiss();
            }
        });

        //进入系统设置查看应用信息
        tv_sysInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details screen for the tapped package.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + appInfo.getPath());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                processDialog.dismiss();
            }
        });
        tv_unInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action dialog closes first, and any older delete dialog is dropped before a
                // fresh one is built for this app.
                processDialog.dismiss();
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
                showDeleteDialog(appInfo);
                deleteDialog.show();
            }
        });
        //跳转应用市场
        tv_gotoMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToMarket);
                processDialog.dismiss();
            }
        });
        //复制应用包名
        tv_copyPackageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.copyToClipboard(appInfo.getPath(),context);
                Toast.makeText(AppsInfoActivity.this,"复制包名成功",Toast.LENGTH_LONG).show();
                processDialog.dismiss();
            }
        });
        //复制应用签名
        tv_copySignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getHash is null when getSignatureHash found no signature.
                DeviceUtils.copyToClipboard(appInfo.getHash(),context);
                Toast.makeText(AppsInfoActivity.this,"复制包签名成功",Toast.LENGTH_LONG).show();
                processDialog.dismiss();
            }
        });
        //复制应用名称
        tv_copyAppName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.copyToClipboard(appInfo.getName(),context);
                Toast.makeText(AppsInfoActivity.this,"复制应用名称成功",Toast.LENGTH_LONG).show();
                processDialog.dismiss();
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDialog.dismiss();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the windows are not leaked when the activity is destroyed.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        // Cleared only if no newer instance has replaced it, so a newer screen keeps receiving
        // reloads.
        if (activeHandler == messageHandler) activeHandler = null;
    }


    @Override
    public void onRefresh() {
        // Needs no permission check. The spinner is set on in onPreExecute and off in
        // onPostExecute.
        loadApps();
    }
}
