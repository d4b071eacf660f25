/*
 * Drives the app's tool screens under Robolectric: the app manager, app traffic, IP and MAC
 * lookup, and the WiFi password manager, from both the full and the browse home screens. Each test
 * first seeds state, such as fake packages, app-op modes, permissions, database rows, WiFi info or
 * the FedStats tables. It then opens a screen through open(), waits for background loading with
 * TestHost.waitUntil, and reads the list back as text through rows() and texts(). tap() idles the
 * main looper and returns the newest dialog, so chains like action then confirmation can be
 * followed.
 */
package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.AppsDataActivity;
import com.dralario.passview.activity.AppsInfoActivity;
import com.dralario.passview.activity.IPSearchActivity;
import com.dralario.passview.activity.MacSearchActivity;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.PwdBackupActivity;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.browsemode.BrowseIPSearchActivity;
import com.dralario.passview.browsemode.BrowseMacSearchActivity;
import com.dralario.passview.browsemode.BrowseMainActivity;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.IPAddress;
import com.dralario.passview.entity.PasswordBackup;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Native graphics gives bitmaps real pixel data, which the QR tests need to decode the images the
 * app draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a home screen, clicks the tab and then the row, and checks that the row started type.
     * It then builds type from that same intent, so any extras reach the screen. full=true first
     * stores the agreement flag in "my_config" and uses MainActivity; false uses
     * BrowseMainActivity.
     */
    private static <T extends Activity> T open(boolean full, int tab, int row, Class<T> type) {
        // commit() writes synchronously, so the flag is stored before the home activity is
        // created.
        if (full) app().getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", true).commit();
        Class<? extends Activity> homeType = full ? MainActivity.class : BrowseMainActivity.class;
        Activity home = Robolectric.buildActivity(homeType).setup().get();
        home.findViewById(tab).performClick();
        // Lets work posted by the tab click finish before the row is found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(row).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Returns one flattened text per RecyclerView child. Measuring and laying out at 1080 by 4000
     * pixels makes the list create its children without a window. The final check makes a list
     * with more items than fit in 4000 pixels fail instead of being silently cut short.
     */
    private static List<String> rows(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(texts(rv.getChildAt(i)));
        assertEquals(rv.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    /**
     * Walks depth first and appends each TextView's text followed by "|"; other leaves add
     * nothing. A row whose nested layouts hold TextViews "Big App" and "1.00MB" gives "Big
     * App|1.00MB|". EditText and Button count as TextViews.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Returns the dialog the click opened, or the latest earlier dialog if the click opened none.
     */
    private static Dialog tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String clip() {
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Types the keyword, then advances the main-looper clock one second so delayed work from the
     * text change runs before the click. It then waits up to 10 seconds until the state label
     * shows the given text and the adapter holds expectedRows items. A repeated query that only
     * updates a row is therefore caught by the label, not by a count change.
     */
    private static void search(Activity a, String keyword, int expectedRows) throws Exception {
        ((EditText) a.findViewById(R.id.et_keyword)).setText(keyword);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.layout_search).performClick();
        TestHost.waitUntil("lookup", 10000, () -> ((TextView) a.findViewById(R.id.tv_state)).getText().equals("开始查询")
                && ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == expectedRows);
    }

    /**
     * Registers a fake package with the shadow package manager. The uid is 10000 plus installed,
     * so installed 1000 gives uid 11000 and 2000 gives 12000. That is how the FedStats rows in the
     * traffic test tie bytes to apps.
     */
    private static void install(String pkg, String label, String version, long installed, byte[] cert, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        p.firstInstallTime = installed;
        p.signatures = new Signature[]{new Signature(cert)};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.uid = 10000 + (int) installed;
        p.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(p);
    }

    // App manager lists installed apps; a row's dialog copies package and signature, opens app info and uninstall.
    @Test
    public void appManagerListsAppsAndActsOnThem() throws Exception {
        install("org.example.old", "Old App", "1.0", 1000L, new byte[]{1, 2, 3}, 0);
        install("org.example.fresh", "Fresh App", "2.5", 2000L, new byte[]{4, 5, 6}, 0);
        // FLAG_SYSTEM makes this a system package, which the list must leave out.
        install("org.example.system", "System App", "9", 3000L, new byte[]{7}, ApplicationInfo.FLAG_SYSTEM);
        AppsInfoActivity a = open(true, R.id.layout_tool, R.id.layout_appManager, AppsInfoActivity.class);
        TestHost.waitUntil("apps", 10000, () -> rows(a).size() >= 2);
        List<String> rows = rows(a);
        int fresh = -1, old = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith("Fresh App|")) fresh = i;
            if (rows.get(i).startsWith("Old App|")) old = i;
        }
        // Fresh App, installed at 2000, must come before Old App, installed at 1000, and the
        // system app must be absent; the rows are the failure message.
        assertTrue(rows.toString(), fresh >= 0 && fresh < old && !rows.toString().contains("System App"));
        // The clipboard text expected after copying the signature of Fresh App, whose certificate
        // bytes are {4, 5, 6}.
        String md5 = "b4a3ba90641372b4e4eaa841a5a400ec";
        assertTrue(rows.get(fresh), rows.get(fresh).contains("版本：2.5|") && rows.get(fresh).contains("包名：org.example.fresh|"));
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        // A row click opens its action dialog; each later action clicks the row again and taps in
        // the newly opened dialog.
        rv.getChildAt(fresh).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Fresh App", ((TextView) d.findViewById(R.id.tv_appName)).getText().toString());
        tap(d, R.id.tv_copyPackageName);
        assertEquals("org.example.fresh", clip());
        assertEquals("复制包名成功", ShadowToast.getTextOfLatestToast());
        rv.getChildAt(fresh).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.tv_copySignature);
        assertEquals(md5, clip());
        rv.getChildAt(fresh).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.tv_sysInfo);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:org.example.fresh", info.getDataString());
        rv.getChildAt(fresh).performClick();
        // Uninstall first opens a confirmation quoting the label; only its yes button starts the
        // delete intent.
        Dialog confirm = tap(ShadowDialog.getLatestDialog(), R.id.tv_unInstall);
        assertEquals("确定要删除\"Fresh App\"吗？", ((TextView) confirm.findViewById(R.id.tv_warn)).getText().toString());
        tap(confirm, R.id.tv_yes);
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.fresh", delete.getDataString());
    }

    // A refresh empties the list at once, so scrolling while the scan runs binds no missing row.
    @Test
    public void appListsScrollWhileRefreshing() throws Exception {
        // Twelve apps installed at times 1000 to 1011, enough rows to scroll in a list 100 pixels
        // high.
        for (int i = 0; i < 12; i++) install("org.example.app" + i, "App " + i, "1", 1000L + i, new byte[]{(byte) i}, 0);
        // Granting usage access and the phone-state permission first lets AppsDataActivity load
        // without prompts.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        for (Class<? extends Activity> type : Arrays.asList(AppsInfoActivity.class, AppsDataActivity.class)) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            RecyclerView rv = a.findViewById(R.id.recyclerview);
            TestHost.waitUntil("apps", 10000, () -> rv.getAdapter().getItemCount() >= 12);
            // A height of 100 pixels lays out only the first rows, so the scroll below must bind
            // rows not yet shown.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 100);
            CountDownLatch gate = new CountDownLatch(1);
            // The latch task occupies AsyncTask's serial executor, so tasks queued there
            // afterwards wait until countDown.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
            ((SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
            // Runs queued tasks only up to the load's start (traffic waits for the permission callback), then scrolls before a layout pass.
            for (int i = 0; i < 20 && rv.getAdapter().getItemCount() > 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
            // This scroll happens while held work is blocked, so any binding it causes meets the
            // emptied list.
            rv.scrollBy(0, 2000);
            gate.countDown();
            // Opening the gate lets the held work run; the list must refill to twelve before the
            // next screen is checked.
            TestHost.waitUntil("reload", 10000, () -> rv.getAdapter().getItemCount() >= 12);
        }
    }

    /**
     * Replaces NetworkStats so traffic queries read fixed tables of {uid, received bytes, sent
     * bytes}. A query whose template matches mobile data reads mobile, and any other reads
     * buckets.
     */
    @Implements(NetworkStats.class)
    public static class FedStats {
        /**
         * Both tables start empty, so queries made before a test sets them return no buckets.
         */
        static long[][] buckets = {}, mobile = {};
        private long[][] rows;
        private int next;

        @Implementation
        protected void __constructor__(Context c, NetworkTemplate t, int flags, long start, long end, INetworkStatsService s) {
            rows = t.getMatchRule() == NetworkTemplate.MATCH_MOBILE ? mobile : buckets;
        }

        @Implementation
        protected void startSummaryEnumeration() {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return next < rows.length;
        }

        /**
         * Sets the private mUid, mRxBytes and mTxBytes fields by reflection. next advances only on
         * the last field of a row; past the end it returns false and leaves b untouched.
         */
        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket b) {
            if (next >= rows.length) return false;
            ReflectionHelpers.setField(b, "mUid", (int) rows[next][0]);
            ReflectionHelpers.setField(b, "mRxBytes", rows[next][1]);
            ReflectionHelpers.setField(b, "mTxBytes", rows[next++][2]);
            return true;
        }
    }

    /**
     * Sets the usage-stats app op for this app's own uid and package.
     */
    private static void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), mode);
    }

    // App traffic asks for usage access, then the phone-state permission, then lists upload, download and total (WiFi and mobile).
    @Test
    @Config(shadows = FedStats.class)
    public void appTrafficAsksAccessThenListsTraffic() throws Exception {
        install("org.example.big", "Big App", "1", 1000L, new byte[]{1}, 0);
        install("org.example.small", "Small App", "1", 2000L, new byte[]{2}, 0);
        // WiFi rows: uid 11000 (Big App) appears twice, adding up to 614400 bytes received and
        // 434176 sent. uid 12000 (Small App) has 100 received and 20 sent. uid 9999 matches no
        // installed app.
        FedStats.buckets = new long[][]{{11000, 614000, 434000}, {12000, 100, 20}, {9999, 5000, 5000}, {11000, 400, 176}};
        // Mobile adds 900 received and 80 sent to uid 12000, so Small App has 1000 received, 100
        // sent and 1100 in total.
        FedStats.mobile = new long[][]{{12000, 900, 80}};
        // Usage access starts ignored, so the screen opens in its unauthorised state and shows the
        // access tip.
        usageAccess(AppOpsManager.MODE_IGNORED);
        AppsDataActivity a = open(true, R.id.layout_tool, R.id.layout_appDatas, AppsDataActivity.class);
        ((ShadowContextImpl) Shadow.extract(a.getBaseContext())).setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(a, null));
        // The NetworkStatsManager put on the base context above has a null service, because
        // FedStats replaces every NetworkStats it creates.
        assertEquals("未授权，无法获取流量统计", ((TextView) a.findViewById(R.id.tv_sum)).getText().toString());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("申请访问记录权限", ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        tap(tip, R.id.tv_yes);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, so the result leads to the next dialog.
        // That dialog's yes button requests the phone-state permission with code 111.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        tap(ShadowDialog.getLatestDialog(), R.id.tv_yes);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(111, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow does not answer permission requests itself, so the grant and the callback are
        // both done here.
        a.onRequestPermissionsResult(111, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.waitUntil("traffic", 10000, () -> a.findViewById(R.id.tv_appsData).getVisibility() == View.VISIBLE);
        List<String> rows = rows(a);
        // Big App: 434176 / 1024 = 424.00KB sent, 614400 / 1024 = 600.00KB received, and 1048576
        // bytes = 1.00MB in total.
        assertEquals("Big App|上传：|424.00KB|下载：|600.00KB|总计：|1.00MB|", rows.get(0));
        // Small App: 100B sent, 1000B received, and 1100 / 1024 = 1.07KB in total; values under
        // 1024 print without decimals.
        assertEquals("Small App|上传：|100B|下载：|1000B|总计：|1.07KB|", rows.get(1));
        assertEquals("总流量", ((TextView) a.findViewById(R.id.tv_sum)).getText().toString());
        // The listed apps add up to 1049676 bytes, which prints as 1.00MB; counting uid 9999's
        // 10000 bytes would give 1.01MB.
        assertEquals("1.00MB", ((TextView) a.findViewById(R.id.tv_appsData)).getText().toString());
    }

    private static void ipLookup(Activity a) throws Exception {
        a.findViewById(R.id.layout_search).performClick();
        assertEquals("请输入IP地址", ShadowToast.getTextOfLatestToast());
        search(a, "127.0.0.2", 1);
        search(a, "127.0.0.3", 2);
        search(a, "127.0.0.2", 2);
        assertEquals(Arrays.asList("127.0.0.2|未知|未知|", "127.0.0.3|未知|未知|"), rows(a));
    }

    // IP lookup in full mode keeps a history, newest first, the same IP updating its row.
    @Test
    public void ipLookupKeepsHistory() throws Exception {
        ipLookup(open(true, R.id.layout_wifi, R.id.llayout_ip, IPSearchActivity.class));
    }

    // IP lookup in browse mode, without the own-IP header.
    @Test
    public void browseIpLookupKeepsHistory() throws Exception {
        Activity a = open(false, R.id.layout_wifi, R.id.llayout_ip, BrowseIPSearchActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.layout_ip_local).getVisibility());
        ipLookup(a);
    }

    // A failed lookup keeps the address and ISP stored for that IP.
    @Test
    public void browseIpLookupFailureKeepsStoredAddress() throws Exception {
        IPAddress known = new IPAddress();
        known.ip = "127.0.0.2";
        known.address = "北京";
        known.isp = "电信";
        known.creat_time = "1";
        new DaoManager<IPAddress>(app()).insert(known);
        Activity a = open(false, R.id.layout_wifi, R.id.llayout_ip, BrowseIPSearchActivity.class);
        // One row only: the stored record is reused for this IP, not duplicated.
        search(a, "127.0.0.2", 1);
        assertEquals(Arrays.asList("127.0.0.2|北京|电信|"), rows(a));
    }

    /**
     * Makes a fresh WifiInfo carrying only this MAC the connection info, replacing any earlier
     * one.
     */
    private static void setMac(String mac) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(wm).setConnectionInfo(info);
    }

    // MAC lookup starts with the device's MAC and adds it to the history.
    @Test
    public void macLookupStartsWithOwnMac() throws Exception {
        setMac("aa:bb:cc:dd:ee:ff");
        Activity a = open(true, R.id.layout_wifi, R.id.llayout_mac, MacSearchActivity.class);
        // The field is prefilled with a fixed prefix and the MAC, yet the resulting row shows the
        // bare MAC.
        assertEquals("本机MAC:aa:bb:cc:dd:ee:ff", ((EditText) a.findViewById(R.id.et_keyword)).getText().toString());
        // The same one-second clock advance that search() does before clicking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.layout_search).performClick();
        TestHost.waitUntil("lookup", 10000, () -> rows(a).size() == 1);
        assertEquals("aa:bb:cc:dd:ee:ff|未知厂商|", rows(a).get(0));
    }

    // MAC lookup in browse mode starts empty and adds a queried MAC.
    @Test
    public void browseMacLookupAddsQuery() throws Exception {
        setMac("aa:bb:cc:dd:ee:ff");
        Activity a = open(false, R.id.layout_wifi, R.id.llayout_mac, BrowseMacSearchActivity.class);
        // Browse mode leaves the field empty, so an immediate search is refused; a dash-separated
        // MAC is then kept as typed.
        assertEquals("", ((EditText) a.findViewById(R.id.et_keyword)).getText().toString());
        a.findViewById(R.id.layout_search).performClick();
        assertEquals("请输入mac地址", ShadowToast.getTextOfLatestToast());
        search(a, "11-22-33-44-55-66", 1);
        assertEquals("11-22-33-44-55-66|未知厂商|", rows(a).get(0));
    }

    /**
     * Inserts a backup directly through DaoManager, storing the time as a millisecond string.
     */
    private static PasswordBackup backup(String ssid, String pwd, String type, long time) {
        PasswordBackup b = new PasswordBackup();
        b.ssid = ssid;
        b.password = pwd;
        b.encryptType = type;
        b.time = String.valueOf(time);
        new DaoManager<PasswordBackup>(app()).insert(b);
        return b;
    }

    /**
     * Copies the ImageView's bitmap into an ARGB pixel array for the array decoder below.
     */
    private static String decode(Dialog qr) throws Exception {
        Bitmap bm = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return decode(bm.getWidth(), bm.getHeight(), px);
    }

    /**
     * ZXing turns ARGB pixels into luminance, binarises them and reads one QR code; it throws when
     * none is found, which fails the test.
     */
    private static String decode(int w, int h, int[] px) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // Password manager lists backups; QR codes, save, copy and delete act on a row.
    @Test
    public void passwordManagerActsOnBackups() throws Exception {
        backup("Home", "secret123", "WPA", 1700000000000L);
        backup("Cafe", "latte", "WEP", 1710000000000L);
        PwdBackupActivity a = open(true, R.id.layout_wifi, R.id.llayout_manager, PwdBackupActivity.class);
        TestHost.waitUntil("backups", 10000, () -> rows(a).size() == 2);
        // The expected date uses the default time zone, as SimpleDateFormat does when none is set.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1710000000000L));
        // Cafe, stored at the later time, is the first row.
        assertEquals("Cafe|密码：latte|WEP加密|" + day + "|二维码|", rows(a).get(0));
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        int[] types = {R.id.tv_hwQrCode, R.id.tv_xmQrCode, R.id.tv_mzQrCode};
        // The exact payload each QR button must encode. The second and third quote the password
        // and put it before the SSID.
        String[] codes = {"WIFI:T:WEP;S:Cafe;P:latte;;", "WIFI:T:WEP;P:\"latte\";S:Cafe;", "WIFI:T:WEP;P:\"latte\";S:Cafe;"};
        for (int i = 0; i < types.length; i++) {
            // Each round reopens the row dialog, and cancel closes the QR dialog before the next
            // round.
            rv.getChildAt(0).performClick();
            assertEquals("Cafe", text(ShadowDialog.getLatestDialog(), R.id.tv_wifi_name));
            Dialog qr = tap(ShadowDialog.getLatestDialog(), types[i]);
            assertEquals(codes[i], decode(qr));
            tap(qr, R.id.tv_cancle);
        }
        rv.getChildAt(0).performClick();
        tap(tap(ShadowDialog.getLatestDialog(), R.id.tv_hwQrCode), R.id.tv_save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The Pictures directory must hold exactly one file, the image saved by the previous step.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        BufferedImage jpeg = ImageIO.read(saved[0]);
        // The saved JPEG is read back and its top-left 500 by 500 pixels must still decode to the
        // first payload; getRGB throws if the image is smaller.
        assertEquals(codes[0], decode(500, 500, jpeg.getRGB(0, 0, 500, 500, null, 0, 500)));
        rv.getChildAt(0).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.tv_copyPwd);
        assertEquals("latte", clip());
        rv.getChildAt(0).performClick();
        // Delete asks for confirmation first; after yes, both the list and the database hold only
        // Home.
        Dialog confirm = tap(ShadowDialog.getLatestDialog(), R.id.tv_delete);
        assertEquals("确定要删除该条备份吗？", text(confirm, R.id.tv_warn));
        tap(confirm, R.id.tv_yes);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).startsWith("Home|"));
        assertEquals(1, new DaoManager<PasswordBackup>(app()).queryAll(PasswordBackup.class).size());
    }

    // The default, encrypted QR code needs the app's hidden key, so here it fails and nothing is saved.
    @Test
    public void passwordManagerDefaultQrFailsWithoutKey() throws Exception {
        backup("Home", "secret123", "WPA", 1700000000000L);
        PwdBackupActivity a = open(true, R.id.layout_wifi, R.id.llayout_manager, PwdBackupActivity.class);
        TestHost.waitUntil("backups", 10000, () -> rows(a).size() == 1);
        ((RecyclerView) a.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // The default button still opens a QR dialog, but its tip shows the failure text instead
        // of an image.
        Dialog qr = tap(ShadowDialog.getLatestDialog(), R.id.layout_defaultQrCode);
        assertEquals("生成二维码图片失败", text(qr, R.id.tv_tip));
        // Saving from the failed dialog shows a toast instead of writing a file.
        tap(qr, R.id.tv_save);
        assertEquals("生成二维码图片失败无法保存", ShadowToast.getTextOfLatestToast());
    }

    // Rule: file sizes print in B, KB, MB and GB with two decimals.
    @Test
    public void formatFileSizeSteps() {
        // 1023 stays in bytes without decimals; 1024 is the first KB value.
        assertEquals("1023B", DeviceUtils.formatFileSize(1023));
        assertEquals("1.00KB", DeviceUtils.formatFileSize(1024));
        // 1536 * 1024 = 1572864 bytes, 1.5 times 1048576, so 1.50MB.
        assertEquals("1.50MB", DeviceUtils.formatFileSize(1536 * 1024));
        // 2L << 30 = 2147483648 bytes; the long literal matters, since 2 << 30 as an int overflows
        // to -2147483648.
        assertEquals("2.00GB", DeviceUtils.formatFileSize(2L << 30));
    }

    // Rule: the permission helper calls back at once when granted; a denied permission closes the traffic screen, refused usage access prompts again.
    @Test
    public void appTrafficPermissionBranches() throws Exception {
        // With the permission granted beforehand, the screen loads and records no permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppsDataActivity granted = Robolectric.buildActivity(AppsDataActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        TestHost.waitUntil("traffic", 10000, () -> granted.findViewById(R.id.tv_appsData).getVisibility() == View.VISIBLE);
        // After denial, yes on the shown dialog requests the permission, and a denied result makes
        // the activity finish.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        AppsDataActivity denied = Robolectric.buildActivity(AppsDataActivity.class).setup().get();
        tap(ShadowDialog.getLatestDialog(), R.id.tv_yes);
        denied.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.isFinishing());
        // With access refused, yes hides the tip while settings open. A cancelled result shows the
        // same tip again, keeps the unauthorised label and requests no permission.
        usageAccess(AppOpsManager.MODE_IGNORED);
        AppsDataActivity refused = Robolectric.buildActivity(AppsDataActivity.class).setup().get();
        Dialog tip = tap(ShadowDialog.getLatestDialog(), R.id.tv_yes);
        assertFalse(tip.isShowing());
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(tip.isShowing());
        assertEquals("未授权，无法获取流量统计", ((TextView) refused.findViewById(R.id.tv_sum)).getText().toString());
        assertNull(shadowOf(refused).getLastRequestedPermission());
    }
}
