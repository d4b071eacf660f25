/*
 * Lists the installed non-system apps with the bytes each sent and received, largest user first,
 * and shows the grand total above the list. Below API 23 loadApps runs at once, and per-app counts
 * come from /proc/uid_stat files or TrafficStats. From API 23 the usage-access app op must be
 * granted through permissionDialog and the settings screen, which returns with code 1111.
 * READ_PHONE_STATE is then requested, and its reply on messageHandler as what 11111 sets
 * subscriberId before loadApps runs. loadApps scans packages on a background thread, adding each
 * uid's tx and rx into the shared totalBytes field.
 */
package com.dralario.passview.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.adapter.AppDataAdapter;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.entity.AppInfo;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsDataActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    private List<AppInfo> apps;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView trafficView;
    private TextView totalLabel;
    private AppDataAdapter adapter;
    private boolean needReload = false;
    private Context context;
    private Dialog permissionDialog;
    /**
     * Sum of tx plus rx over the listed apps for the current load. It is zeroed in onPreExecute,
     * added to on the background thread and read in onPostExecute.
     */
    private long totalBytes;
    private LinearLayout sumLayout;
    private View sumView;
    /**
     * Runtime permissions asked for from API 23. onCreate sets this to READ_PHONE_STATE only, and
     * the 11111 case checks it again.
     */
    private String [] permissions;
    private String [] noPermissions = new String[]{};
    /**
     * Stays null below API 23 and until the 11111 case runs. Both byte-count methods read it on
     * the background thread and pass it to querySummary.
     */
    private String subscriberId;
    /**
     * Static, so it points at the handler of the most recently created live instance. Messages
     * with what 1 reload the list.
     */
    public static Handler activeHandler;

    /**
     * Built during construction on the main thread, so both cases run on the UI thread. what 1 is
     * the reload posted through activeHandler, and 11111 is the code handed to requestPermissions
     * together with this handler.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadApps();
                    break;
                case 11111:
                    // If READ_PHONE_STATE is still not granted, the screen closes instead of
                    // loading without it.
                    if (!hasPermissions(permissions)) {
                        finish();
                        return;
                    }
                    //获取电话状态权限需要
                    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        subscriberId = tm.getSubscriberId();
                    } catch (SecurityException e) {
                        // From Android 10 only privileged apps may read it; null counts every
                        // mobile network.
                        subscriberId = null;
                    }
                    loadApps();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 reloads the list straight away.
        if (requestCode == 0) {
            needReload = true;
            loadApps();
        } else if (requestCode == 1111) {
            if (hasUsageAccess()) {
                // Below API 23 no runtime phone permission is asked, so loading starts directly.
                // From 23 the phone-state request runs first, and loading follows in the 11111
                // case.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    loadApps();
                } else {
                    requestPermissions(permissions,messageHandler,11111,true,false,true);
                }
            } else {
                // permissionDialog is non-null here: 1111 is only started from permissionDialog's
                // button, so the dialog was already built.
                sumLayout.setVisibility(View.VISIBLE);
                sumView.setVisibility(View.VISIBLE);
                totalLabel.setText("未授权，无法获取流量统计");
                permissionDialog.show();
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_data);
        MyApplication.getInstance().addActivity(this);
        // adType 2 and 1 each pick a banner id, and any other value loads no banner.
        if(MyApplication.getInstance().adType == 2)
            loadBanner("948476936");
        else if(MyApplication.getInstance().adType == 1)
            loadBanner("7093329899715637");

        context = this;
        // Published so other code can post what 1 here. onDestroy clears it only while it still
        // holds this handler.
        activeHandler = messageHandler;
        recyclerView =(RecyclerView) findViewById(R.id.recyclerview);
        trafficView = (TextView) findViewById(R.id.tv_appsData);
        totalLabel = (TextView) findViewById(R.id.tv_sum);
        setupTitleBar("应用流量统计");
        sumLayout = (LinearLayout) findViewById(R.id.llayout_sum);
        sumView = findViewById(R.id.view_sum);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlayout_swipe_refresh);
        // 顶部刷新的样式
        refreshLayout.setColorSchemeResources(R.color.colorRed, R.color.colorYellow, R.color.colorGreen);
        // 设置监听事件
        refreshLayout.setOnRefreshListener(this);
        apps = new ArrayList<>();
        adapter = new AppDataAdapter(this,apps);
        recyclerView.setAdapter(adapter);
        MyLayoutManager layoutManager = new MyLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(context, LinearLayoutManager.VERTICAL,
                1,
                getResources().getColor(R.color.default_line_fg)));
        // Must be set before the branch below, which passes it to requestPermissions.
        permissions = new String []{Manifest.permission.READ_PHONE_STATE};
        // Below API 23 there is no usage-access check and no runtime permission, so the list loads
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadApps();
        } else {
            //6.0 申请访问权限
            if (!hasUsageAccess()) {
                // Without usage access the summary row shows the unauthorised label instead of a
                // total. Nothing loads until onActivityResult sees 1111 with the op granted.
                totalLabel.setText("未授权，无法获取流量统计");
                sumLayout.setVisibility(View.VISIBLE);
                sumView.setVisibility(View.VISIBLE);
                // Builds permissionDialog, and must come before permissionDialog.show() on the next
                // line, which would otherwise hit a null field.
                showPermissionDialog();
                permissionDialog.show();
            } else {
                // With usage access already granted, only the phone-state permission remains, and
                // loading follows in the 11111 case.
                requestPermissions(permissions, messageHandler, 11111, true, false, true);
            }
        }
    }

    /**
     * 显示权限申请弹框
     */
    private void showPermissionDialog() {
        // Each call builds a new dialog and overwrites permissionDialog. It is not shown here, so
        // callers call show() afterwards.
        permissionDialog = new Dialog(this, R.style.MyDailog);
        permissionDialog.setContentView(R.layout.alert_permissions_tip);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = permissionDialog.getWindow().getAttributes();
        // The dialog width is set to the full display width.
        lp.width = display.getWidth();
        permissionDialog.getWindow().setAttributes(lp);
        // The back key cannot close it, so the user leaves it through one of the two buttons.
        permissionDialog.setCancelable(false);
        TextView tv_title = (TextView) permissionDialog.findViewById(R.id.tv_title);
        TextView tv_yes = (TextView) permissionDialog.findViewById(R.id.tv_yes);
        TextView tv_tip = (TextView) permissionDialog.findViewById(R.id.tv_tip);
        TextView tv_cancle = (TextView) permissionDialog.findViewById(R.id.tv_cancle);
        tv_title.setText("申请访问记录权限");
        tv_tip.setText("使用本功能需要申请\"访问使用记录权限\"，请点击确定在弹出的界面选择我们的应用，点击进入之后选择允许。");
        tv_yes.setText("去授权");
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // The result arrives in onActivityResult as 1111, which checks the app op again.
                startActivityForResult(intent, 1111);
                permissionDialog.dismiss();
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionDialog.dismiss();
            }
        });
    }
    /**
     * 检测是否有权限获取应用流量
     * @return true(允许读取) false(不可读取)
     */
    private boolean hasUsageAccess() {
        // AppOpsManager exists from API 19, and older devices count as allowed. An op the user
        // never set reads MODE_DEFAULT, which is not MODE_ALLOWED and so counts as no access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            return true;
        }
    }

    private void loadApps() {
        new AsyncTask<Object, List<AppInfo>, List<AppInfo>>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the scan. It hides the total, zeroes totalBytes and
                // empties the list the adapter shows, so each reload starts from nothing.
                trafficView.setVisibility(View.GONE);
                sumLayout.setVisibility(View.GONE);
                sumView.setVisibility(View.GONE);
                totalBytes = 0L;
                apps.clear();
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(true);
            }

            @Override
            protected List<AppInfo> doInBackground(Object... params) {
                List<AppInfo> appList = new ArrayList<>();
                // Packages are fetched with flags 0, and only those without FLAG_SYSTEM are kept
                // below.
                List<PackageInfo> packs =context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packInfo : packs) {
                    if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setName(packInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                        appInfo.setIcon(packInfo.applicationInfo.loadIcon(context.getPackageManager()));
                        appInfo.setPath(packInfo.packageName);
                        int uid = packInfo.applicationInfo.uid;
                        // Each uid is queried twice per load, once for tx and once for rx. From
                        // API 23 each of those calls runs one querySummary scan per network type.
                        long tx = getTxBytes(uid);
                        long rx = getRxBytes(uid);
                        long total = tx + rx;
                        // Written on the background thread and read by onPostExecute only after
                        // doInBackground has returned.
                        totalBytes += total;
                        appInfo.setSize(total);
                        // The formatted rx string is stored through setPackageName, the tx string
                        // through setVersion and the total through setLabel, all via
                        // DeviceUtils.formatFileSize.
                        appInfo.setPackageName(DeviceUtils.formatFileSize(rx));
                        appInfo.setVersion(DeviceUtils.formatFileSize(tx));
                        appInfo.setLabel(DeviceUtils.formatFileSize(total));
                        appList.add(appInfo);
                    }

                }
                //按流量从多到少排列
                Collections.sort(appList, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo o1, AppInfo o2) {
                        // Comparing o2 to o1 reverses the order. Sizes of 5 MB, 20 MB and 0 come
                        // out as 20 MB, 5 MB, 0.
                        return o2.getSize().compareTo(o1.getSize());
                    }
                });
                return appList;
            }
            @Override
            protected void onPostExecute(List<AppInfo> result) {
                // The list cleared in onPreExecute is refilled here on the UI thread. The total
                // label then replaces any unauthorised text.
                apps.addAll(result);
                adapter.notifyDataSetChanged();
                trafficView.setText(DeviceUtils.formatFileSize(totalBytes));
                totalLabel.setText("总流量");
                trafficView.setVisibility(View.VISIBLE);
                sumLayout.setVisibility(View.VISIBLE);
                sumView.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }
        }.execute();
    }

    /**
     * 获取当月接受数据量
     * @param uid 通过ApplicationInfo.uid获取
     * @return 返回接受到的数据量
     */
    private Long getRxBytes(int uid) {
        // Below API 23 no time range applies: the value is the uid's tcp_rcv counter read from
        // /proc/uid_stat/<uid>. A uid with no entry there gives 0. Any exception, such as list()
        // returning null when the directory is absent, falls back to TrafficStats.getUidRxBytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //读取失败时改用TrafficStats.getUidRxBytes(uid)
            String rcv = "0";
            try {
                File uidStatDir = new File("/proc/uid_stat/");
                String[] logs = uidStatDir.list();
                StringBuffer sb = new StringBuffer();
                for(int i=0;i<logs.length;i++){
                    sb.append(logs[i] + "   ");
                }
                if (!Arrays.asList(logs).contains(String.valueOf(uid))) {
                    //没有数据包上传下载日志文件
                    return 0L;
                }
                File uidDir = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uidActionFile = new File(uidDir, "tcp_rcv");
                BufferedReader reader = new BufferedReader(new FileReader(uidActionFile));
                String text = reader.readLine();
                reader.close();
                // An empty file makes readLine return null, which is counted as 0.
                if (text == null) {
                    text = "0";
                }
                rcv = text;
            } catch (Exception ex) {
                ex.printStackTrace();
                return TrafficStats.getUidRxBytes(uid);
            }
            return Long.valueOf(rcv);
        }
        // From API 23 the count comes from NetworkStatsManager for the span from the first of this
        // month up to now, over WiFi and mobile data.
        Long rxBytes = 0L;
        NetworkStats networkStatsSummary = null;
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        NetworkStatsManager networkStatsManager =(NetworkStatsManager)getSystemService(NETWORK_STATS_SERVICE);
        try {
            // A fresh bucket for each network, so an empty summary adds nothing.
            for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                bucket = new NetworkStats.Bucket();
                // 最后2个参数（起始和结束时间）决定了你将获得哪个段的流量。这个时间是“utc毫秒数”，即1970年1月1日（GMT+8区将是1970年1月1日早晨8点）0点到现在的毫秒数
                // 获取某月的流量
                networkStatsSummary = networkStatsManager.querySummary(type, subscriberId, getMonthStartMillis(), System.currentTimeMillis());
                // 循环存储
                do {
                    // 此方法将下一个可用存储桶写入提供的对象, 成功返回 true
                    networkStatsSummary.getNextBucket(bucket);
                    // Buckets come back for every uid, so only those matching uid add to the sum.
                    // WiFi buckets of 3 MB and 1 MB for this uid plus a mobile bucket of 2 MB give
                    // 6 MB.
                    int bucketUid = bucket.getUid();
                    if (uid == bucketUid) rxBytes += bucket.getRxBytes();
                } while (networkStatsSummary.hasNextBucket());
                networkStatsSummary.close();
            }
        } catch (Exception e) {
            // Any failure on either network discards the bytes summed so far and reports 0 for
            // this uid.
            e.printStackTrace();
            return 0L;
        }
        return rxBytes;
    }

    /**
     * 返当月一号零点的时间戳
     */
    public static long getMonthStartMillis() {
        // Uses the default time zone. Called on the 17th at 15:42, it first sets the 17th at
        // 00:00:00. It then moves the day to 1, giving the 1st of this month at 00:00:00 local
        // time.
        Calendar calendar =Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day,0,0,0);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当月发送数据量
     * @param uid 通过ApplicationInfo.uid
     */
    private Long getTxBytes(int uid) {
        // Mirrors getRxBytes. Below API 23 it reads tcp_snd with TrafficStats.getUidTxBytes as the
        // fallback, and from API 23 it sums bucket tx bytes for the matching uid.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String snd = "0";
            try {
                File uidStatDir = new File("/proc/uid_stat/");
                String[] logs = uidStatDir.list();
                StringBuffer sb = new StringBuffer();
                for(int i=0;i<logs.length;i++){
                    sb.append(logs[i] + "   ");
                }
                if (!Arrays.asList(logs).contains(String.valueOf(uid))) {
                    //没有数据包上传下载日志文件
                    return 0L;
                }
                File uidDir = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uidActionFile = new File(uidDir, "tcp_snd");
                BufferedReader reader = new BufferedReader(new FileReader(uidActionFile));
                String text = reader.readLine();
                reader.close();
                if (text == null) {
                    text = "0";
                }
                snd = text;
            } catch (Exception ex) {
                ex.printStackTrace();
                return TrafficStats.getUidTxBytes(uid);
            }
            return Long.valueOf(snd);
        }
        Long txBytes = 0L;
        NetworkStats networkStatsSummary = null;
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        NetworkStatsManager networkStatsManager =(NetworkStatsManager)getSystemService(NETWORK_STATS_SERVICE);
        try {
            // Queries WiFi first, then mobile, and closes each summary after its buckets are read.
            for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                bucket = new NetworkStats.Bucket();
                // 获取某月的流量
                networkStatsSummary = networkStatsManager.querySummary(type, subscriberId, getMonthStartMillis(), System.currentTimeMillis());
                // 循环存储
                do {
                    // 此方法将下一个可用存储桶写入提供的对象, 成功返回 true
                    networkStatsSummary.getNextBucket(bucket);
                    int bucketUid = bucket.getUid();
                    if (uid == bucketUid) txBytes += bucket.getTxBytes();
                } while (networkStatsSummary.hasNextBucket());
                networkStatsSummary.close();
            }
        }catch (Exception e) {
            // A failure on either network returns 0 for the whole uid, dropping any partial sum.
            e.printStackTrace();
            return 0L;
        }
        return txBytes;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so that its window does not outlive the activity.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        // Cleared only if no newer instance has replaced it, so a newer screen keeps receiving
        // reloads.
        if (activeHandler == messageHandler) activeHandler = null;
    }


    @Override
    public void onRefresh() {
        // Follows the same branch as onCreate. The swipe spinner is stopped by onPostExecute once
        // a load finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadApps();
        } else {
            //6.0 申请访问权限
            if (!hasUsageAccess()) {
                // No load starts without access, so the swipe spinner is turned off here. A new
                // dialog replaces the field each time.
                showPermissionDialog();
                permissionDialog.show();
                refreshLayout.setRefreshing(false);
            } else {
                // Loading follows in the 11111 case once the phone-state permission is granted.
                requestPermissions(permissions,messageHandler,11111,true,false,true);
            }
        }
    }
}
