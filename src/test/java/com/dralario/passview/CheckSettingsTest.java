/*
 * Robolectric tests that reach each tool, settings and help screen the way a user would: a helper
 * builds MainActivity with consent stored, or BrowseMainActivity without it, clicks a tab, clicks
 * a row inside that tab's fragment and builds the activity named in the intent the click started.
 * WiFi state, scans, saved networks, permissions and the installed version code are set through
 * Robolectric shadows before the screen is built. Screens that run for seconds are polled with
 * TestHost.waitUntil, and the main looper is idled after taps so posted work settles before the
 * assertions.
 */
package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.AboutActivity;
import com.dralario.passview.activity.GetWiFiQRcodeHelperActivity;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.OpenAccessibilityHelperActivity;
import com.dralario.passview.activity.SplashActivity;
import com.dralario.passview.activity.WebViewActivity;
import com.dralario.passview.activity.WifiCheckerActivity;
import com.dralario.passview.activity.WifiQualityActivity;
import com.dralario.passview.activity.WifiStrongActivity;
import com.dralario.passview.browsemode.BrowseMainActivity;
import com.dralario.passview.browsemode.BrowseWifiCheckerActivity;
import com.dralario.passview.browsemode.BrowseWifiQualityActivity;
import com.dralario.passview.browsemode.BrowseWifiStrongActivity;
import com.dralario.passview.browsemode.ToolsFragment;
import com.dralario.passview.fragment.NetManagerFragment;
import com.dralario.passview.fragment.SettingsFragment;
import com.dralario.passview.fragment.ToolFragment;
import com.dralario.passview.myview.CircleProgressButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CheckSettingsTest {
    /**
     * Both location permissions, in this order; grant asserts that the screens request exactly
     * this list.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Instance fields, so each test reads the application and WifiManager that Robolectric sets up
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * A static class rule, started once before the first test and ended after the last, so every
     * test here shares it.
     */
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    /**
     * Full mode with a saved WPA network connected: all six step icons end as success, and the
     * verdict is polled for up to 40 seconds.
     */
    @Test
    public void securityCheckMarksSixStepsAndCallsHotspotSafe() throws Exception {
        connect("Home", WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiCheckerActivity check = open(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_check, WifiCheckerActivity.class);
        assertEquals("安全检测", text(check, R.id.tv_title));
        assertEquals("热点安全,请放心使用", verdict(check, 40000));
        for (int step : new int[]{1, 2, 3, 4, 5, 6}) assertEquals(R.drawable.icon_success, stepIcon(check, step));
    }

    // Step five warns for an open saved network, and the verdict turns to risk
    @Test
    public void securityCheckWarnsOnOpenNetwork() throws Exception {
        connect("Cafe", WifiConfiguration.KeyMgmt.NONE);
        WifiCheckerActivity check = open(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_check, WifiCheckerActivity.class);
        assertEquals("可能存在风险，请谨慎使用", verdict(check, 40000));
        assertEquals(R.drawable.icon_warn, stepIcon(check, 5));
        // Step four is still a success, so only step five reacts to the open key management.
        assertEquals(R.drawable.icon_success, stepIcon(check, 4));
    }

    @Implements(WifiManager.class)
    public static class NoSavedNetworks extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return null;
        }
    }

    // With WiFi off the platform may give no saved-network list; step five passes and the check ends
    @Test
    @Config(shadows = NoSavedNetworks.class)
    public void securityCheckEndsWithoutSavedNetworkList() throws Exception {
        // Built directly, with no tab and no connect call, so the screen sees no connection and
        // the null saved-network list.
        WifiCheckerActivity check = Robolectric.buildActivity(WifiCheckerActivity.class).setup().get();
        assertEquals("热点安全,请放心使用", verdict(check, 40000));
        assertEquals(R.drawable.icon_success, stepIcon(check, 5));
    }

    /**
     * The scan list is Home, Cafe, Shop, and the connected network Home is the one shown first.
     */
    @Test
    public void signalMonitorShowsLevelAndArrowsStepThroughScan() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        connect("Home", WifiConfiguration.KeyMgmt.WPA_PSK);
        scan("Home", "Cafe", "Shop");
        Intent intent = tap(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_signal);
        ActivityController<WifiQualityActivity> c = Robolectric.buildActivity(WifiQualityActivity.class, intent).setup();
        try {
            WifiQualityActivity q = c.get();
            idle();
            assertEquals(View.VISIBLE, q.findViewById(R.id.sv_quality).getVisibility());
            assertEquals("Home", text(q, R.id.tv_ssid));
            // The shown level follows the shadow's signal percentage: at the full setting it reads
            // 99.
            assertEquals("信号强度值：99", text(q, R.id.tv_level));
            // Lowered before the click, so the entry stepped to next reads half level and shows
            // 49.
            ShadowWifiManager.setSignalLevelInPercent(0.5f);
            // Left from Home, the first scan entry, wraps to Shop, the last; right twice then goes
            // Shop to Home to Cafe.
            q.findViewById(R.id.img_left).performClick();
            idle();
            assertEquals("Shop", text(q, R.id.tv_ssid));
            assertEquals("信号强度值：49", text(q, R.id.tv_level));
            q.findViewById(R.id.img_right).performClick();
            q.findViewById(R.id.img_right).performClick();
            idle();
            assertEquals("Cafe", text(q, R.id.tv_ssid));
        } finally {
            // A static shadow setting, put back in finally so a failing assertion does not leave
            // the lower level in place.
            ShadowWifiManager.setSignalLevelInPercent(1f);
            c.pause().stop().destroy();
        }
    }

    // When no scan entry matches the shown network, the left arrow steps into the list
    @Test
    public void signalMonitorLeftArrowWithoutMatch() {
        shadowOf(app).grantPermissions(LOCATION);
        scan("Cafe");
        // The extra names Home, but the only scan entry is Cafe and nothing is connected.
        Intent intent = new Intent(app, WifiQualityActivity.class).putExtra("ssid", "Home");
        ActivityController<WifiQualityActivity> c = Robolectric.buildActivity(WifiQualityActivity.class, intent).setup();
        WifiQualityActivity q = c.get();
        idle();
        q.findViewById(R.id.img_left).performClick();
        // No idle is needed here: the arrow's text change is seen straight after the click.
        assertEquals("Cafe", text(q, R.id.tv_ssid));
        c.pause().stop().destroy();
    }

    // The permission prompt asks the system, and with WiFi off the monitor offers to switch it on
    @Test
    public void signalMonitorPrompts() {
        // An empty scan list and no location permission yet, so the screen first shows its
        // permission prompt.
        scan();
        Intent intent = tap(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_signal);
        ActivityController<WifiQualityActivity> c = Robolectric.buildActivity(WifiQualityActivity.class, intent).setup();
        WifiQualityActivity q = c.get();
        assertEquals("需要地理位置权限才能获取WiFi信息", text(q, R.id.tv_nowifi));
        assertEquals("开启权限", text(q, R.id.btn_permissions));
        q.findViewById(R.id.btn_permissions).performClick();
        // The button's click must have requested the permissions; grant then answers as the system
        // dialog would.
        grant(c, q);
        assertEquals("附近无WiFi", text(q, R.id.tv_nowifi));
        c.pause().stop().destroy();
        // WiFi is switched off and a new screen built from the same intent; its button then turns
        // WiFi back on instead of asking for permission.
        wifi.setWifiEnabled(false);
        c = Robolectric.buildActivity(WifiQualityActivity.class, intent).setup();
        q = c.get();
        idle();
        assertEquals("WiFi已关闭，无法载入附近的热点", text(q, R.id.tv_nowifi));
        assertEquals("Wifi没有打开", text(q, R.id.tv_ssid));
        q.findViewById(R.id.btn_permissions).performClick();
        assertTrue(wifi.isWifiEnabled());
        c.pause().stop().destroy();
    }

    @Test
    public void signalBoostRunsStagesToResult() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        connect("Home", WifiConfiguration.KeyMgmt.WPA_PSK);
        // Permission granted and Home connected, so the boost screen names the network before
        // starting.
        WifiStrongActivity s = open(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_stronger, WifiStrongActivity.class);
        assertEquals("待增强：Home", text(s, R.id.tv_wifi));
        s.findViewById(R.id.btn_start).performClick();
        assertEquals("增强WiFi：Home", text(s, R.id.tv_wifi));
        assertEquals("正在增强", text(s, R.id.btn_start));
        // A second tap while the boost runs does not restart it; it only shows the busy toast.
        s.findViewById(R.id.btn_start).performClick();
        assertEquals("信号增强中，请勿操作！", ShadowToast.getTextOfLatestToast());
        List<String> stages = new ArrayList<>();
        // Polls for up to three minutes, recording each distinct stage title in the order seen,
        // until the title starts with the final result wording.
        TestHost.waitUntil("the boost", 180000, () -> {
            String title = text(s, R.id.tv_process_title);
            if (!stages.contains(title)) stages.add(title);
            return title.startsWith("信号增强");
        });
        // Stage order: the calibration title must have been seen and the hardware stage after it;
        // the recorded list is the failure message.
        assertTrue(stages.toString(), stages.indexOf("无线模块校准") >= 0 && stages.indexOf("优化硬件连接") > stages.indexOf("无线模块校准"));
        // The final title ends in 0 to 19 percent: an optional 1 then one digit matches 7% or 15%
        // but not 20%.
        assertTrue(text(s, R.id.tv_process_title).matches("信号增强1?\\d%"));
        // After the result the button is back to its start text, so a new boost can be started.
        assertEquals("优化完成", text(s, R.id.tv_process));
        assertEquals("开始增强", text(s, R.id.btn_start));
    }

    // The permission prompt asks the system, without a connection the boost does not start, and with WiFi off it offers to switch it on
    @Test
    public void signalBoostPrompts() {
        // No permission and no connection: the first tap asks for location, and after the grant
        // the screen reports no connection.
        Intent intent = tap(full(R.id.layout_tool), ToolFragment.class, R.id.llayout_stronger);
        ActivityController<WifiStrongActivity> c = Robolectric.buildActivity(WifiStrongActivity.class, intent).setup();
        WifiStrongActivity s = c.get();
        assertEquals("需要地理位置权限才能获取WiFi信息", text(s, R.id.tv_wifi));
        s.findViewById(R.id.btn_start).performClick();
        grant(c, s);
        assertEquals("WiFi未连接", text(s, R.id.tv_wifi));
        // Without a connection the tap only toasts, and the button keeps its start text.
        s.findViewById(R.id.btn_start).performClick();
        assertEquals("WiFi未连接", ShadowToast.getTextOfLatestToast());
        assertEquals("开始增强", text(s, R.id.btn_start));
        // With WiFi off, the new screen's button offers to switch it on, and tapping it does so.
        wifi.setWifiEnabled(false);
        s = Robolectric.buildActivity(WifiStrongActivity.class, intent).setup().get();
        assertEquals("开启WiFi", text(s, R.id.btn_start));
        s.findViewById(R.id.btn_start).performClick();
        assertTrue(wifi.isWifiEnabled());
    }

    // A boost paused and started again ends on the full ring
    @Test
    public void boostResumedAfterPauseEndsOnFullRing() throws Exception {
        // The ring is driven directly: speed raised to 3 and setThresholds called three times in a
        // row before the run is waited on.
        WifiStrongActivity s = Robolectric.buildActivity(WifiStrongActivity.class).setup().get();
        CircleProgressButton ring = s.findViewById(R.id.button_1);
        ring.setSpeed(3);
        for (int i = 0; i < 3; i++) ring.setThresholds(0.2f, 0.5f, 0.8f);
        TestHost.waitUntil("the boost", 60000, () -> text(s, R.id.tv_process).equals("优化完成"));
        Canvas canvas = new Canvas();
        ring.draw(canvas);
        // The last arc recorded on the canvas is the ring's progress; 360 degrees within 0.1 means
        // the ring ended full.
        assertEquals(360f, shadowOf(canvas).getDrawnArc(shadowOf(canvas).getArcPaintHistoryCount() - 1).sweepAngle, 0.1f);
    }

    // An outline ring is inset by half its stroke, so the stroke stays inside the view
    @Test
    public void outlineRingStaysInsideView() {
        // Stroke 20 on a 200 by 200 view: half the stroke, 10, is taken from each side, giving an
        // oval from 10 to 190.
        CircleProgressButton ring = new CircleProgressButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.filled, "false").addAttribute(R.attr.strokeWidth, "20").build());
        ring.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas();
        ring.draw(canvas);
        assertEquals(new RectF(10, 10, 190, 190), shadowOf(canvas).getDrawnArc(0).oval);
    }

    // Closing the boost screen ends its ring's timer thread
    @Test
    public void closingBoostEndsRingTimer() throws Exception {
        // Threads alive before the screen exists; TestHost.newTimers compares against this set,
        // and the wait allows five seconds for the timer to end after destroy.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(WifiStrongActivity.class).setup().pause().stop().destroy();
        TestHost.waitUntil("the timer's end", 5000, () -> TestHost.newTimers(before).isEmpty());
    }

    @Test
    public void settingsRowsCheckUpdateAndOpenPages() throws Exception {
        // Full mode's settings pass the shared checks and also have the rate row, which opens the
        // store page for this package.
        MainActivity main = full(R.id.layout_set);
        settingsRows(main, SettingsFragment.class);
        Intent rate = tap(main, SettingsFragment.class, R.id.layout_good);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    // A newer version on the server offers the update, whose button opens the store
    @Test
    public void updateCheckOffersNewerVersion() throws Exception {
        // The installed version code is set to 0, so the version the update check receives counts
        // as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // The same steps run against the browse and the full settings tab, paired by index.
        FragmentActivity[] screens = {browse(R.id.layout_set), full(R.id.layout_set)};
        Class<?>[] tabs = {com.dralario.passview.browsemode.SettingsFragment.class, SettingsFragment.class};
        for (int i = 0; i < 2; i++) {
            row(screens[i], tabs[i], R.id.layout_update).performClick();
            // The dialog shown before the click is kept, so the wait ends only when a different,
            // new dialog appears.
            Dialog before = ShadowDialog.getLatestDialog();
            TestHost.waitUntil("the update dialog", 20000, () -> ShadowDialog.getLatestDialog() != before);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("发现最新版，您可以点击“更新”跳转到应用市场进行更新。", ((TextView) dialog.findViewById(R.id.tv_warn)).getText().toString());
            dialog.findViewById(R.id.tv_yes).performClick();
            // The yes button both closes the dialog and starts the store page.
            assertFalse(dialog.isShowing());
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(screens[i]).getNextStartedActivity().getDataString());
        }
    }

    // An update answer that comes after the screen is gone shows nothing and doesn't crash
    @Test
    public void updateAnswerAfterLeavingIsDropped() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // Consent is stored so MainActivity opens in full mode, then the settings tab is opened.
        app.getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.layout_set).performClick();
        idle();
        CountDownLatch gate = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        // This task blocks the serial executor on the gate, so any AsyncTask work the next click
        // queues there waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        row(c.get(), SettingsFragment.class, R.id.layout_update).performClick();
        // The serial executor runs tasks in order, so done turns true only after the work queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        // The screen is destroyed while the gate still holds, and only then is the gate opened.
        c.pause().stop().destroy();
        gate.countDown();
        TestHost.waitUntil("the update answer", 20000, done::get);
        // Results posted back to the main looper run here; the test passes when nothing throws.
        idle();
    }

    @Test
    public void webPageShowsTitleAndFallsBackToAssetOnError() {
        MainActivity main = full(R.id.layout_set);
        String[][] pages = {{"用户协议", "protocol"}, {"隐私政策", "privacy"}};
        int[] rows = {R.id.layout_protocol, R.id.layout_privacy};
        for (int i = 0; i < 2; i++) {
            // Each row's intent carries a title and a url; the page shows the title and loads that
            // url.
            Intent intent = tap(main, SettingsFragment.class, rows[i]);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(pages[i][0], text(page, R.id.tv_title));
            WebView web = page.findViewById(R.id.webview);
            assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
            // A failed load reported to the page's WebViewClient makes it load the bundled asset
            // named after the page, e.g. privacy.html.
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", intent.getStringExtra("url"));
            assertEquals("file:///android_asset/" + pages[i][1] + ".html", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void helpPagesOpenWithTheirBrandLayout() {
        // Build.BRAND is static and changed by reflection, so the real value is saved here and put
        // back in finally.
        String brand = Build.BRAND;
        try {
            // One brand value selects its own help layout, checked by a text only that layout
            // holds.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "HONOR");
            Activity help = open(full(R.id.layout_wifi), NetManagerFragment.class, R.id.llayout_manual_view, GetWiFiQRcodeHelperActivity.class);
            assertEquals("如何开启", text(help, R.id.tv_title));
            assertTrue(texts(help.findViewById(android.R.id.content)).contains("华为/荣耀手机"));
            // Any other brand, here generic, gets the default layout, also checked by its text.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
            help = Robolectric.buildActivity(GetWiFiQRcodeHelperActivity.class).setup().get();
            assertTrue(texts(help.findViewById(android.R.id.content)).contains("小米手机"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
        // The accessibility help page shares the title and shows its own instruction.
        Activity access = Robolectric.buildActivity(OpenAccessibilityHelperActivity.class).setup().get();
        assertEquals("如何开启", text(access, R.id.tv_title));
        assertTrue(texts(access.findViewById(android.R.id.content)).contains("开启无障碍服务"));
    }

    @Test
    public void browseSecurityCheckRunsItsStepsToVerdict() throws Exception {
        // Browse mode with nothing connected: step five's row is hidden and the other five steps
        // end as success.
        BrowseWifiCheckerActivity check = open(browse(R.id.layout_tool), ToolsFragment.class, R.id.llayout_check, BrowseWifiCheckerActivity.class);
        assertEquals("安全检测", text(check, R.id.tv_title));
        assertEquals(View.GONE, check.findViewById(R.id.layout_state_5).getVisibility());
        assertEquals("热点安全,请放心使用", verdict(check, 40000));
        for (int step : new int[]{1, 2, 3, 4, 6}) assertEquals(R.drawable.icon_success, stepIcon(check, step));
    }

    @Test
    public void browseSignalMonitorAsksConsentAndAgreeingSwitchesToFullMode() {
        // The browse monitor asks for consent instead of permission; agreeing stores the flag,
        // starts the splash and finishes this screen, so the app starts over in full mode.
        BrowseWifiQualityActivity q = open(browse(R.id.layout_tool), ToolsFragment.class, R.id.llayout_signal, BrowseWifiQualityActivity.class);
        assertEquals("因系统限制,需要位置权限才能获取WiFi信息进行信号监测", text(q, R.id.tv_nowifi));
        q.findViewById(R.id.btn_permissions).performClick();
        Dialog dialog = consentDialog();
        dialog.findViewById(R.id.tv_yes).performClick();
        assertTrue(app.getSharedPreferences("my_config", 0).getBoolean("agree_agreement", false));
        assertEquals(SplashActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
        assertTrue(q.isFinishing());
    }

    @Test
    public void browseSignalBoostAsksConsentWhoseLinksOpenThePages() {
        // The browse boost button asks for location; its tap opens the consent dialog, whose two
        // links open the agreement and privacy pages.
        BrowseWifiStrongActivity s = open(browse(R.id.layout_tool), ToolsFragment.class, R.id.llayout_stronger, BrowseWifiStrongActivity.class);
        assertEquals("获取位置权限", text(s, R.id.btn_start));
        s.findViewById(R.id.btn_start).performClick();
        Dialog dialog = consentDialog();
        TextView tip = dialog.findViewById(R.id.tv_tip);
        Spanned spanned = (Spanned) tip.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Spans are sorted by start offset, so index 0 is the first link in the text and index 1
        // the second.
        Arrays.sort(links, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        assertEquals(2, links.length);
        links[0].onClick(tip);
        assertEquals("用户协议", shadowOf(s).getNextStartedActivity().getStringExtra("title"));
        links[1].onClick(tip);
        assertEquals("http://docs.example/PassView/privacy.html", shadowOf(s).getNextStartedActivity().getStringExtra("url"));
        // Cancelling closes the dialog without storing consent.
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(app.getSharedPreferences("my_config", 0).getBoolean("agree_agreement", false));
    }

    @Test
    public void browseSettingsHaveNoRateRow() throws Exception {
        // Browse settings hide the rate row and otherwise pass the same shared checks as full
        // mode.
        BrowseMainActivity main = browse(R.id.layout_set);
        assertEquals(View.GONE, row(main, com.dralario.passview.browsemode.SettingsFragment.class, R.id.layout_good).getVisibility());
        settingsRows(main, com.dralario.passview.browsemode.SettingsFragment.class);
    }

    /**
     * Checks shared by both settings tabs; tab is the fragment class whose view holds the rows.
     */
    private void settingsRows(FragmentActivity main, Class<?> tab) throws Exception {
        assertEquals("当前版本：1.0", ((TextView) row(main, tab, R.id.tv_curVersion)).getText().toString());
        row(main, tab, R.id.layout_update).performClick();
        // Waits up to 20 seconds for any toast, which must be the up-to-date message when the
        // version codes agree.
        TestHost.waitUntil("the update answer", 20000, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("已是最新版，无需更新。", ShadowToast.getTextOfLatestToast());
        Activity about = open(main, tab, R.id.layout_about, AboutActivity.class);
        assertEquals("当前版本：1.0", text(about, R.id.tv_version));
        Intent protocol = tap(main, tab, R.id.layout_protocol);
        assertEquals(WebViewActivity.class.getName(), protocol.getComponent().getClassName());
        assertEquals("http://docs.example/WiFiCheck/protocol.html", protocol.getStringExtra("url"));
        Intent privacy = tap(main, tab, R.id.layout_privacy);
        assertEquals("隐私政策", privacy.getStringExtra("title"));
        assertEquals("http://docs.example/PassView/privacy.html", privacy.getStringExtra("url"));
        Intent share = tap(main, tab, R.id.layout_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent, which carries the shared text as plain text.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我发现了一款非常好用的WiFi密码查看器"));
    }

    /**
     * Stores the consent flag first, so MainActivity opens in full mode; the tab click is followed
     * by idle so the fragment is attached before rows are looked up.
     */
    private MainActivity full(int tab) {
        app.getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    private BrowseMainActivity browse(int tab) {
        // No consent is written; the browse tests rely on the flag being unset.
        BrowseMainActivity main = Robolectric.buildActivity(BrowseMainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    /**
     * Matches the fragment class exactly, not by instanceof, so asking for ToolsFragment never
     * returns a ToolFragment; no match fails the test with the class name.
     */
    private static View row(FragmentActivity main, Class<?> tab, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == tab) return f.getView().findViewById(id);
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each tap sees only the
     * start its own click caused.
     */
    private static Intent tap(FragmentActivity main, Class<?> tab, int id) {
        row(main, tab, id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * The screen is built from the tapped intent, so its extras reach the activity as they would
     * on a device.
     */
    private static <T extends Activity> T open(FragmentActivity main, Class<?> tab, int id, Class<T> screen) {
        Intent intent = tap(main, tab, id);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Acts as the system permission dialog: the request must use code 111 and both location
     * permissions; then the screen is paused, the permissions granted, the result delivered with
     * 0, PackageManager.PERMISSION_GRANTED, for each, and the screen resumed and idled.
     */
    private void grant(ActivityController<?> c, Activity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(111, asked.requestCode);
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));
        c.pause();
        shadowOf(app).grantPermissions(LOCATION);
        a.onRequestPermissionsResult(111, LOCATION, new int[]{0, 0});
        c.resume();
        idle();
    }

    /**
     * The saved configuration stores the SSID in quotes, as the platform does, while the
     * connection info holds it bare; the network id from addNetwork links the two.
     */
    private void connect(String ssid, int keyMgmt) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        conf.allowedKeyManagement.set(keyMgmt);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(wifi.addNetwork(conf));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow also reports WiFi as connected, for code that reads connection
        // state there rather than from WifiInfo.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Each name becomes a WPA2 entry at -60 dBm on 2412 MHz whose BSSID ends in its list index, 0,
     * 1, 2 and so on.
     */
    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -60, 2412));
        shadowOf(wifi).setScanResults(results);
    }

    private static String verdict(Activity check, long millis) throws Exception {
        // Waits up to millis for the state text to leave its checking wording, then returns the
        // verdict.
        TestHost.waitUntil("the verdict", millis, () -> !"正在检测".equals(text(check, R.id.tv_check_state)));
        return text(check, R.id.tv_check_state);
    }

    private static int stepIcon(Activity check, int step) {
        // The step's icon id is looked up by name, img_state_ plus the step number, and the icon
        // must be visible.
        View icon = check.findViewById(check.getResources().getIdentifier("img_state_" + step, "id", check.getPackageName()));
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Returns the drawable resource the background was created from, to compare with the
        // success or warn icon.
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    private static Dialog consentDialog() {
        // The latest dialog must be showing and carry the consent title and the agreement
        // sentence.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("个人信息获取提示", ((TextView) dialog.findViewById(R.id.tv_xy)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString().contains("需要您充分阅读并同意《用户协议》及《隐私政策》"));
        return dialog;
    }

    private static String text(Activity a, int id) {
        // Assumes the view is a TextView; any other view throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String texts(View v) {
        // Unlike AppStart.printTexts, hidden views are included; each TextView's text ends with a
        // newline and is collected depth first.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
