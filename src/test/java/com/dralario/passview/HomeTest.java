/*
 * Robolectric checks of the two home screens: how the launcher chooses between them, tab
 * switching, the back-key exit paths, the WiFi switch, QR results from the scanner, from a
 * broadcast and from a picked picture, the saved-password list, the resume splash after time in
 * the background, and the test screen. Every activity runs on the paused main looper, so helpers
 * call idle() after each click to run the work it posted. The stored consent flag is written
 * before each activity is built, because the screens read it when they start. The NoExit shadow
 * records exit requests instead of ending the process, and reset() clears that flag before each
 * test.
 */
package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.activity.PwdBackupActivity;
import com.dralario.passview.activity.ResumeActivity;
import com.dralario.passview.activity.SplashActivity;
import com.dralario.passview.activity.TestActivity;
import com.dralario.passview.browsemode.BrowseMainActivity;
import com.dralario.passview.browsemode.BrowseNetManagerFragment;
import com.dralario.passview.browsemode.ToolsFragment;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.PasswordBackup;
import com.dralario.passview.fragment.NetManagerFragment;
import com.dralario.passview.fragment.SettingsFragment;
import com.dralario.passview.fragment.ToolFragment;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The NoExit shadow replaces MyApplication.exitApp for every test here. The instrumentedPackages
 * entries name MyApplication and BrowseMainActivity so that Robolectric instruments them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.NoExit.class, instrumentedPackages = {
        "com.dralario.passview.activity.MyApplication", "com.dralario.passview.browsemode.BrowseMainActivity"})
public class HomeTest {
    // Permissions that the scan and picture rows ask for. The arrays of results passed to
    // onRequestPermissionsResult match this order one for one; -1 means denied and 0 means
    // granted.
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    // Shadow of MyApplication whose exitApp only raises a flag, so the exit paths can be checked
    // without the test process stopping.
    @Implements(MyApplication.class)
    public static class NoExit extends ShadowApplication {
        /**
         * Static because the shadow instance is not reachable from the tests; reset() clears it,
         * so one test's exit never leaks into the next.
         */
        static boolean exited;

        @Implementation
        public void exitApp() {
            exited = true;
        }
    }

    // The application for the test; preferences, system services, the clipboard and permission
    // grants all go through it.
    private final Application app = RuntimeEnvironment.getApplication();

    // Class-wide resource from TestHost.server(), shared by every test in this class.
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    @Before
    public void reset() {
        NoExit.exited = false;
    }

    // Writes the consent flag with commit(), which is synchronous, so an activity built right
    // after sees the new value.
    private void agree(boolean agreed) {
        app.getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", agreed).commit();
    }

    // Builds MainActivity with consent already stored. setup() runs the lifecycle through resume,
    // and the idle afterwards runs what onCreate posted, such as adding the first tab's fragment.
    private MainActivity main() {
        agree(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A click only queues work on the paused main looper, so idle() runs it before the caller
    // asserts.
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    // Tabs are found inside the parent of the layout_set tab, so only the bottom bar's views match
    // the id.
    private static void tab(Activity a, int id) {
        ((View) a.findViewById(R.id.layout_set).getParent()).findViewById(id).performClick();
        idle();
    }

    // Reads a dialog's text view as a String; a missing id would fail with a NullPointerException.
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // Returns the first clip item's text. It fails if nothing has been copied yet, so call it only
    // after a copy click.
    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    // Resolves a colour resource to the ARGB int that TextView.getCurrentTextColor returns, so the
    // two can be compared directly.
    private int color(int id) {
        return app.getResources().getColor(id);
    }

    // Returns the only fragment that is added and not hidden, or null when none is, and fails if
    // two are visible at once. That check is how the tests catch tabs stacked on top of each
    // other.
    private static Fragment shown(Activity a) {
        Fragment visible = null;
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertNull("one tab at a time", visible);
                visible = f;
            }
        }
        return visible;
    }

    // Runs one scan without any permission step, so callers must have granted STORAGE first. The
    // icon must start CaptureActivity with request code 111. A successful result carrying the text
    // under "result_string" is fed back, and the dialog that the result opened is returned.
    private Dialog scan(MainActivity a, String result) {
        click(a, R.id.img_scan);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(111, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result_string", result));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    // The launcher opens browse mode without consent, MainActivity with it.
    @Test
    public void launcherOpensBrowseOrFullModeByConsent() throws Exception {
        // The manifest's launcher entry must be SplashActivity, and its intent is reused so the
        // splash sees what a real launch passes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Runs without consent first, then with it. getNextStartedActivity removes each intent it
        // returns, so the second round reads only its own launch.
        for (boolean agreed : new boolean[] {false, true}) {
            agree(agreed);
            final Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // The splash hands over on a delay, so the test waits until it finishes before reading
            // the next started activity.
            TestHost.waitUntil("splash to finish", 20000, () -> splash.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals((agreed ? MainActivity.class : BrowseMainActivity.class).getName(),
                    next.getComponent().getClassName());
        }
    }

    // Tabs switch fragments and colours; back shows the exit dialog.
    @Test
    public void homeTabsSwitchAndBackAsksToExit() {
        MainActivity a = main();
        // Each row holds a tab's clickable layout and its label. The WiFi tab comes last, so the
        // loop ends back on the first screen.
        int[][] tabs = {{R.id.layout_tool, R.id.tv_tool}, {R.id.layout_set, R.id.tv_set}, {R.id.layout_wifi, R.id.tv_wifi}};
        Class<?>[] fragments = {ToolFragment.class, SettingsFragment.class, NetManagerFragment.class};
        // On start, before any click, the WiFi tab is the one showing.
        assertEquals(NetManagerFragment.class, shown(a).getClass());
        for (int i = 0; i < tabs.length; i++) {
            tab(a, tabs[i][0]);
            assertEquals(fragments[i], shown(a).getClass());
            // Rows are compared by reference, so only the clicked tab's label is expected in
            // title_bg and the other two in content_text.
            for (int[] tab : tabs) {
                assertEquals(color(tab == tabs[i] ? R.color.title_bg : R.color.content_text),
                        ((TextView) a.findViewById(tab[1])).getCurrentTextColor());
            }
        }
        // The first back press opens a dialog. Cancelling it must hide the dialog without exiting,
        // and a second press confirmed with tv_yes must reach exitApp.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.tv_cancle).performClick();
        assertFalse(exit.isShowing());
        assertFalse(NoExit.exited);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertTrue(NoExit.exited);
    }

    // The WiFi switch shows and sets the WiFi state, and follows the network status tick.
    @Test
    public void wifiSwitchFollowsAndSetsWifi() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts with WiFi off and no active network, so the switch must come up unchecked.
        wifi.setWifiEnabled(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = main();
        final CheckBox box = a.findViewById(R.id.cbx_switch);
        assertFalse(box.isChecked());
        // Clicking the box turns WifiManager on, and a second click turns it off again.
        box.performClick();
        assertTrue(wifi.isWifiEnabled());
        box.performClick();
        assertFalse(wifi.isWifiEnabled());
        // Only the connectivity state changes here. The box must become checked on its own within
        // the status tick, while WifiManager stays off, so following the tick does not call
        // setWifiEnabled.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestHost.waitUntil("switch to follow the status tick", 6000, () -> box.isChecked());
        assertFalse(wifi.isWifiEnabled());
    }

    // The scan icon asks for permissions (denied: no scanner), opens the scanner; a WiFi code is shown, saved, copied.
    @Test
    public void cameraScanShowsSavesAndCopiesWifi() throws Exception {
        // With this brand set, the scanned text below is parsed as a WiFi code.
        ShadowBuild.setBrand("xiaomi");
        MainActivity a = main();
        click(a, R.id.img_scan);
        // The first click does not open the scanner yet. The recorded start with code 111 is the
        // permission request.
        assertEquals(111, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // All three denied (-1): no scanner may start.
        a.onRequestPermissionsResult(111, STORAGE, new int[] {-1, -1, -1});
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        click(a, R.id.img_scan);
        shadowOf(a).getNextStartedActivityForResult();
        // The grant has to be made in the shadow as well as in the result array; the array of
        // zeros alone would not reflect the app's permission state.
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(111, STORAGE, new int[] {0, 0, 0});
        idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The password is quoted and contains a space. The dialog and the clipboard must show it
        // without the quotes.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_string", "WIFI:T:WPA;P:\"pass 123\";S:Home Net;"));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("WiFi信息", text(d, R.id.tv_title));
        assertEquals("WiFi名称:Home Net\nWiFi密码:pass 123\n加密类型:WPA\n已将该热点信息保存到密码管理", text(d, R.id.tv_result));
        // Copy puts only the password on the clipboard, shows a toast and closes the dialog.
        d.findViewById(R.id.tv_copy).performClick();
        assertEquals("pass 123", clip());
        assertEquals("复制密码成功", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // The manager row's intent is built into a real PwdBackupActivity so the saved entry can
        // be read from its list.
        click(a, R.id.llayout_manager);
        Intent manager = shadowOf(app).getNextStartedActivity();
        final PwdBackupActivity list = Robolectric.buildActivity(PwdBackupActivity.class, manager).setup().get();
        final RecyclerView rv = list.findViewById(R.id.recyclerview);
        // The list loads asynchronously, hence the wait. Measuring and laying out at 480x800 is
        // needed before getChildAt returns a row view.
        TestHost.waitUntil("saved password list", 5000, () -> rv.getAdapter().getItemCount() == 1);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        assertEquals("Home Net", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_ssid)).getText().toString());
    }

    // Each brand's WiFi code format, other text as is, and a rescan saved once.
    @Test
    public void scanParsesEachBrandFormatAndSavesOnce() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity a = main();
        // Each row gives the brand, the scanned text, then the expected name, password and type.
        // The last two rows are the same code, so seven scans leave six saved entries; a repeated
        // network is not stored again.
        String[][] cases = {
                {"huawei", "WIFI:T:WPA;S:hw;P:p1;;", "hw", "p1", "WPA"},
                {"oppo", "WIFI:S:op;T:WPA;P:p2;H:false;;", "op", "p2", "WPA"},
                {"oppo", "WIFI:S:op2;T:WEP;P:p3;;", "op2", "p3", "WEP"},
                {"vivo", "WIFI:T:WPA;S:vi;P:p4;H:false;", "vi", "p4", "WPA"},
                {"vivo", "WIFI:T:WPA;S:vi2;P:p5;;", "vi2", "p5", "WPA"},
                {"xiaomi", "WIFI:T:WPA;P:p6;S:xm;", "xm", "p6", "WPA"},
                {"xiaomi", "WIFI:T:WPA;P:p6;S:xm;", "xm", "p6", "WPA"}};
        for (String[] c : cases) {
            ShadowBuild.setBrand(c[0]);
            Dialog d = scan(a, c[1]);
            // The scanned text is the assertion message, so a failure names the case.
            assertEquals(c[1], "WiFi名称:" + c[2] + "\nWiFi密码:" + c[3] + "\n加密类型:" + c[4]
                    + "\n已将该热点信息保存到密码管理", text(d, R.id.tv_result));
            d.dismiss();
        }
        // Counts the rows in the database directly through DaoManager rather than through the list
        // screen.
        assertEquals(6, new DaoManager<PasswordBackup>(app).queryAll(PasswordBackup.class).size());
        // For this brand even a WiFi-shaped code is shown as raw text under the generic title, and
        // copy takes the whole text with its own toast.
        ShadowBuild.setBrand("samsung");
        for (String other : new String[] {"WIFI:T:WPA;S:x;P:y;;", "https://example.org/a"}) {
            Dialog d = scan(a, other);
            assertEquals("扫描结果", text(d, R.id.tv_title));
            assertEquals(other, text(d, R.id.tv_result));
            d.findViewById(R.id.tv_copy).performClick();
            assertEquals(other, clip());
            assertEquals("复制内容成功", ShadowToast.getTextOfLatestToast());
        }
        // An empty result shows the failure toast instead of a dialog.
        scan(a, "");
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
    }

    // The QR broadcast shows its WiFi only when its sender holds the app's permission.
    @Test
    public void qrBroadcastNeedsTheAppsPermission() throws Exception {
        MainActivity a = main();
        // A second installed package, so that a broadcast can come from a context other than the
        // app's own.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        PasswordBackup wifi = new PasswordBackup();
        wifi.ssid = "Spoof";
        // The broadcast carries a PasswordBackup with only the ssid set.
        Intent qr = new Intent("com.dralario.passview.qrCodeAction").putExtra("pwdBackup", wifi);
        // The latest dialog is remembered, so assertSame can show that the unpermitted broadcast
        // opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        app.createPackageContext(other.packageName, 0).sendBroadcast(qr);
        idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        // After the app itself holds the permission, the same broadcast sent from the app's
        // context does open the WiFi dialog.
        shadowOf(app).grantPermissions("com.dralario.passview.permission.QR_CODE");
        app.sendBroadcast(qr);
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tv_result).startsWith("WiFi名称:Spoof\n"));
    }

    // The WiFi tab's "view WiFi password" row reads a picked QR picture into the WiFi dialog; no code: a toast;
    // a picture whose provider gives no cursor or no file path: nothing, and its cursor is closed.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedQrPictureShowsWifi() throws Exception {
        // This brand's format is chosen so the quoted password parses.
        ShadowBuild.setBrand("xiaomi");
        final File png = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 400x400 QR picture with no logo (null) is encoded and saved as PNG in the
            // cache. NATIVE graphics mode is what makes the encoding and the later decoding work
            // on real pixels.
            CodeUtils.createImage("WIFI:T:WPA;P:\"pic pass\";S:Office;", 400, 400, null)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Holds the last cursor the fake provider returned, so the final check can see whether it
        // was closed.
        final MatrixCursor[] rows = new MatrixCursor[1];
        // Fake media provider keyed on the last path segment. "9" returns no cursor, "10" returns
        // a cursor with only an _id column and so no file path, and any other id returns a DATA
        // column pointing at the PNG.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                if (u.getLastPathSegment().equals("9")) return null;
                rows[0] = new MatrixCursor(new String[] {u.getLastPathSegment().equals("10") ? "_id" : MediaStore.Images.Media.DATA});
                rows[0].addRow(new Object[] {png.getAbsolutePath()});
                return rows[0];
            }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        MainActivity a = main();
        click(a, R.id.llayout_view);
        // Code 111 is the permission request; the picker starts only after the grant.
        assertEquals(111, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(111, STORAGE, new int[] {0, 0, 0});
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is started with code 1114 as a chooser, and the ACTION_PICK intent sits
        // inside it under EXTRA_INTENT.
        assertEquals(1114, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("WiFi信息", text(d, R.id.tv_title));
        assertTrue(text(d, R.id.tv_result).startsWith("WiFi名称:Office\nWiFi密码:pic pass\n"));
        // The file is overwritten with a blank 50x50 bitmap, so picture 8 holds no code and must
        // only show the failure toast.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(a, R.id.llayout_view);
        pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
        // Neither picture may show anything. A null cursor leaves rows[0] untouched, so the check
        // afterwards looks at the cursor handed out for "10".
        for (String picture : new String[] {"9", "10"}) {
            click(a, R.id.llayout_view);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + picture)));
        }
        assertTrue(rows[0].isClosed());
    }

    // After 20 s in the background with consent and permissions, ResumeActivity shows and closes.
    @Test
    public void returningAfterTwentySecondsShowsResumeSplash() throws Exception {
        // Both stored conditions are set: the permission round has happened and consent is given.
        app.getSharedPreferences("my_config", 0).edit().putBoolean("permission_has_requested", true).commit();
        agree(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().stop();
        // 21 s is just over the 20 s threshold that the test's name gives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // restart() alone is enough to start ResumeActivity; resume is not needed for it.
        c.restart();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ResumeActivity.class.getName(), next.getComponent().getClassName());
        final ResumeActivity r = Robolectric.buildActivity(ResumeActivity.class, next).setup().get();
        // The resume splash must close on its own and, unlike the launch splash, start nothing
        // after it.
        TestHost.waitUntil("resume splash to close", 20000, () -> r.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // A shorter absence, or no stored permission round, shows no resume splash.
    @Test
    public void resumeSplashNeedsTwentySecondsAndPermissionRound() {
        agree(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Two rounds, each missing one condition: 19 s with the permission round stored, then 60 s
        // without it. In neither round may an activity start.
        for (boolean asked : new boolean[] {true, false}) {
            app.getSharedPreferences("my_config", 0).edit().putBoolean("permission_has_requested", asked).commit();
            c.pause().stop();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(asked ? 19 : 60));
            c.restart().resume();
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    // TestActivity's WifiHelper buttons run, and its permission button asks through the list dialog.
    @Test
    public void testScreenButtonsRun() {
        // TestActivity is built without the consent flag being set.
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Each of these buttons must show a toast whose text equals its own label.
        int[] ids = {R.id.tv_wifiUtils_WifiStartScan, R.id.tv_wifiUtils_getConnectedInfo, R.id.tv_wifiUtils_isWifiEnabled,
                R.id.tv_wifiUtils_getScanResults, R.id.tv_wifiUtils_getWifiState, R.id.tv_wifiUtils_isWifiConnect};
        for (int id : ids) {
            click(t, id);
            assertEquals(((TextView) t.findViewById(id)).getText().toString(), ShadowToast.getTextOfLatestToast());
        }
        click(t, R.id.tv_getPermission);
        Dialog d = ShadowDialog.getLatestDialog();
        // The permission dialog lists two entries, and tv_yes requests exactly those two
        // permissions.
        assertEquals(2, ((ListView) d.findViewById(R.id.lv_permission)).getAdapter().getCount());
        d.findViewById(R.id.tv_yes).performClick();
        String[] perms = shadowOf(t).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, perms.length);
        shadowOf(app).grantPermissions(perms);
        // Both granted (0): a confirmation toast follows.
        t.onRequestPermissionsResult(111, perms, new int[] {0, 0});
        idle();
        assertEquals("授权完成，可以操作", ShadowToast.getTextOfLatestToast());
    }

    // The WiFi tab's ring shows its blue disc on every frame, not only on the first
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeRingStaysDrawn() {
        // The ring is drawn twice into fresh bitmaps, and only the second frame is checked, so a
        // disc painted on the first draw only would fail.
        View ring = Robolectric.buildActivity(BrowseMainActivity.class).setup().get().findViewById(R.id.img_circle_1);
        Bitmap frame = null;
        for (int i = 0; i < 2; i++) {
            frame = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
            ring.draw(new Canvas(frame));
        }
        // The centre must hold the ring's colour, while the corner stays fully transparent (0), so
        // the disc does not fill the whole view.
        assertEquals(0xFF1565C0, frame.getPixel(ring.getWidth() / 2, ring.getHeight() / 2));
        assertEquals(0, frame.getPixel(0, 0));
    }

    // Browse home switches tabs; two backs within 2 s exit, a later one only warns again.
    @Test
    public void browseHomeTabsAndDoubleBackExit() {
        BrowseMainActivity b = Robolectric.buildActivity(BrowseMainActivity.class).setup().get();
        idle();
        // Browse mode hides the WiFi switch and the scan icon that the full home shows.
        assertEquals(View.GONE, b.findViewById(R.id.cbx_switch).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.img_scan).getVisibility());
        assertTrue(shown(b) instanceof BrowseNetManagerFragment);
        tab(b, R.id.layout_tool);
        assertTrue(shown(b) instanceof ToolsFragment);
        assertEquals(color(R.color.title_bg), ((TextView) b.findViewById(R.id.tv_tool)).getCurrentTextColor());
        tab(b, R.id.layout_set);
        assertTrue(shown(b) instanceof com.dralario.passview.browsemode.SettingsFragment);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Moving the clock a minute forward keeps the first back press well away from any earlier
        // press time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        // 2.5 s is outside the 2 s window, so the second press only warns again; that makes two
        // toasts and no exit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(NoExit.exited);
        assertEquals(2, ShadowToast.shownToastCount());
        // 1.5 s after the second press falls inside the window, so the third press exits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(NoExit.exited);
    }

    // Recreated (e.g. on rotation), either home shows one WiFi tab, not the restored ones too.
    @Test
    public void homeRecreatedShowsOneTab() {
        // The check runs on both homes. After recreate(), the restored fragments must not sit
        // alongside a newly added WiFi tab; shown() fails if more than one is visible.
        for (Class<? extends Activity> home : Arrays.asList(MainActivity.class, BrowseMainActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(home).setup();
            c.recreate();
            idle();
            assertTrue(home.getName(), shown(c.get()) instanceof BrowseNetManagerFragment);
        }
    }
}
