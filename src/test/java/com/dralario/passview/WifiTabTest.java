package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.DevicesActivity;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.NetInfoActivity;
import com.dralario.passview.activity.SplashActivity;
import com.dralario.passview.browsemode.BrowseIPSearchActivity;
import com.dralario.passview.browsemode.BrowseMacSearchActivity;
import com.dralario.passview.browsemode.BrowseMainActivity;
import com.dralario.passview.browsemode.BrowseNetManagerFragment;
import com.dralario.passview.browsemode.BrowsePingActivity;
import com.dralario.passview.browsemode.BrowsePwdBackupActivity;
import com.dralario.passview.browsemode.BrowseWifiCheckerActivity;
import com.dralario.passview.browsemode.BrowseWifiQualityActivity;
import com.dralario.passview.browsemode.BrowseWifiStrongActivity;
import com.dralario.passview.browsemode.ToolsFragment;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiTabTest {
    /**
     * Both the connection info and the one scan result carry this BSSID, which ties the connected
     * network to the entry whose [WPA2-PSK-CCMP] capabilities give the WPA cipher expected in net
     * info.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";

    /**
     * As a class rule it is opened once before the first test and closed after the last.
     */
    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    @BeforeClass
    public static void netbiosTimeout() {
        // Set before any test runs so that jcifs NetBIOS lookups retry after 300 ms and do not
        // stretch the device scan waits.
        System.setProperty("jcifs.netbios.retryTimeout", "300");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void wifiOn() throws Exception {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The SSID is quoted as Android reports it; net info expects HomeNet without the quotes.
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 127 | 2 << 24;
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the entry looked up by type are set; the no-WiFi test
        // changes only the by-type entry, and that alone keeps the device list from scanning.
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }

    /**
     * commit() writes the flag synchronously, before MainActivity is built, so the app opens in
     * full mode; the click then picks the WiFi tab.
     */
    private static MainActivity fullMode() {
        app().getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.layout_wifi).performClick();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fullWifiTabShowsMetersAndCheckEndsSafe() throws Exception {
        wifiOn();
        MainActivity a = fullMode();
        // The meters fill in from timers, so both the speed and delay fields are awaited before
        // they are read.
        TestHost.waitUntil("meters", 10000, () -> text(a, R.id.tv_download_speed).length() > 0
                && text(a, R.id.tv_delayed).length() > 0);
        // No traffic flows in the test, so both meters stay at zero in kb/s.
        assertEquals("0kb/s", text(a, R.id.tv_download_speed));
        assertEquals("0kb/s", text(a, R.id.tv_upload_speed));
        assertTrue(text(a, R.id.tv_delayed).matches("\\d+ms"));
        a.findViewById(R.id.btn_start).performClick();
        // The check ends in a toast; waiting for any toast first and then asserting its text keeps
        // a timeout apart from a wrong verdict.
        TestHost.waitUntil("check", 40000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络安全,请放心使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void netInfoShowsLanAndPublicAddress() throws Exception {
        wifiOn();
        MainActivity a = fullMode();
        a.findViewById(R.id.llayout_net).performClick();
        // Robolectric only records the started intent; the test builds NetInfoActivity from that
        // intent itself, so it sees what MainActivity sent.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(NetInfoActivity.class.getName(), started.getComponent().getClassName());
        NetInfoActivity n = Robolectric.buildActivity(NetInfoActivity.class, started).setup().get();
        assertEquals("127.0.0.1", text(n, R.id.tv_ip));
        assertEquals("HomeNet", text(n, R.id.tv_wifiname));
        assertEquals("WPA", text(n, R.id.tv_wifi_ciphertype));
        // The gateway comes from the DhcpInfo set in wifiOn.
        assertEquals("127.0.0.2", text(n, R.id.tv_route_ip));
        assertEquals("aa:bb:cc:dd:ee:ff", text(n, R.id.tv_mac));
        assertEquals(Build.BRAND + "/" + Build.MODEL, text(n, R.id.tv_brand_model));
        assertEquals("android" + Build.VERSION.RELEASE, text(n, R.id.tv_systemVersion));
        // The public address and its location arrive from a background lookup; the location field
        // is the one awaited, and both are then checked against loopback.
        TestHost.waitUntil("public ip", 20000, () -> text(n, R.id.tv_ip_address).length() > 0);
        assertEquals("127.0.0.1", text(n, R.id.tv_public_ip));
        assertEquals("本机回环", text(n, R.id.tv_ip_address));
        assertEquals("无法识别该MAC信息", text(n, R.id.tv_com));
    }

    @Test
    public void devicesListsPhoneRouterAndHostsAndRefreshes() throws Exception {
        wifiOn();
        // Binds the jupnp Android service in-process, so the devices screen gets a working binder
        // from bindService and its UPnP discovery can run.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AndroidUpnpServiceImpl.class),
                Robolectric.setupService(AndroidUpnpServiceImpl.class).onBind(null));
        MainActivity a = fullMode();
        a.findViewById(R.id.llayout_devices).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DevicesActivity> c = Robolectric.buildActivity(DevicesActivity.class, started).setup();
        DevicesActivity d = c.get();
        SwipeRefreshLayout swipe = d.findViewById(R.id.srlayout_swipe_refresh);
        RecyclerView rv = d.findViewById(R.id.recyclerview);
        // More than one row means at least the phone and the router are listed; a stopped spinner
        // marks the end of the scan.
        TestHost.waitUntil("scan", 60000, () -> rv.getAdapter().getItemCount() > 1 && !swipe.isRefreshing());
        int n = rv.getAdapter().getItemCount();
        assertEquals("共发现" + n + "台设备", text(d, R.id.tv_deviceCount));
        assertEquals("我的手机", row(rv, 0, R.id.tv_device_tag));
        assertEquals("我的路由", row(rv, 1, R.id.tv_device_tag));
        // Rows must come in ascending address order: row i shows 127.0.0.(i+1), so the phone on .1
        // and the router on .2 lead.
        for (int i = 0; i < n; i++) assertEquals("127.0.0." + (i + 1), row(rv, i, R.id.tv_device_ip));
        // The static lock is read before the refresh, so the check below targets the first scan's
        // lock even if a new one is stored afterwards.
        WifiManager.MulticastLock firstLock = ReflectionHelpers.getStaticField(DevicesActivity.class, "multicastLock");
        d.onRefresh();
        assertFalse("the first scan's multicast lock is released", firstLock.isHeld());
        // The refresh empties the list and shows the spinner at once; the rescan then has to bring
        // it back to the same count.
        assertTrue(swipe.isRefreshing());
        assertEquals(0, rv.getAdapter().getItemCount());
        TestHost.waitUntil("rescan", 60000, () -> !swipe.isRefreshing());
        assertEquals(n, rv.getAdapter().getItemCount());
        assertEquals("我的手机", row(rv, 0, R.id.tv_device_tag));
        // Destroying lets the activity tear down what its scans started before the next test.
        c.destroy();
    }

    /**
     * Binds a new holder of view type 0 at the position instead of reading laid-out children, so
     * every row can be read; this assumes all rows use view type 0.
     */
    private static String row(RecyclerView rv, int position, int id) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, position);
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric starts each test with empty preferences, so agree_agreement is unset and the
     * browse home stays in browse mode.
     */
    private static BrowseMainActivity browseMode() {
        return Robolectric.buildActivity(BrowseMainActivity.class).setup().get();
    }

    /**
     * Asserts that the latest dialog is the personal information prompt, so the caller knows the
     * click asked for consent rather than opening a screen.
     */
    private static Dialog consentShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("个人信息获取提示", ((TextView) d.findViewById(R.id.tv_xy)).getText().toString());
        return d;
    }

    @Test
    public void browseWifiTabMetersCheckAndConsentRows() throws Exception {
        BrowseMainActivity a = browseMode();
        TestHost.waitUntil("meters", 10000, () -> text(a, R.id.tv_download_speed).length() > 0
                && text(a, R.id.tv_delayed).length() > 0);
        assertEquals("0kb/s", text(a, R.id.tv_upload_speed));
        assertTrue(text(a, R.id.tv_delayed).matches("\\d+ms"));
        a.findViewById(R.id.btn_start).performClick();
        // The state label changes on the click itself, before the check finishes.
        assertEquals("是否可以上网", text(a, R.id.tv_state));
        TestHost.waitUntil("check", 40000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络安全,请放心使用", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app().getSharedPreferences("my_config", 0);
        // Each of these rows must raise consent; cancelling closes the dialog, and after the loop
        // no intent has been started and the flag is still false.
        for (int id : new int[] {R.id.llayout_view, R.id.llayout_net, R.id.llayout_devices, R.id.llayout_manual_view}) {
            a.findViewById(id).performClick();
            Dialog d = consentShown();
            d.findViewById(R.id.tv_cancle).performClick();
            assertFalse(d.isShowing());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs.getBoolean("agree_agreement", false));
        a.findViewById(R.id.llayout_devices).performClick();
        // Accepting stores agree_agreement, finishes the browse home and starts the splash, which
        // then forwards to MainActivity in full mode.
        consentShown().findViewById(R.id.tv_yes).performClick();
        assertTrue(prefs.getBoolean("agree_agreement", false));
        assertTrue(a.isFinishing());
        Intent splash = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // peek leaves the intent queued, so the assertion below can still take it.
        TestHost.waitUntil("splash", 20000, () -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    // The browse home's meter and network status timers end with its view; no threads pile up.
    @Test
    public void browseWifiTabTimersStopWithItsView() throws Exception {
        // The snapshot is taken before setup, so only threads the browse home starts count as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<BrowseMainActivity> c = Robolectric.buildActivity(BrowseMainActivity.class).setup();
        Set<Thread> timers = TestHost.newTimers(before);
        assertEquals(2, timers.size());
        // Full teardown; the wait then gives every new timer thread up to 3 s to end.
        c.pause().stop().destroy();
        TestHost.waitUntil("timers ended", 3000, () -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void browseToolsRowsOpenBrowseScreensAndAppRowsAskConsent() {
        BrowseMainActivity a = browseMode();
        a.findViewById(R.id.layout_tool).performClick();
        // Idling the main looper lets the tab switch commit before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View tools = null;
        // Found by type; if no ToolsFragment exists, tools stays null and the next line throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof ToolsFragment) tools = f.getView();
        assertEquals(View.GONE, tools.findViewById(R.id.layout_wifi_tool).getVisibility());
        // rows[i] must open screens[i], so the two arrays have to stay the same length and in the
        // same order.
        int[] rows = {R.id.llayout_signal, R.id.llayout_stronger, R.id.llayout_check, R.id.llayout_ping, R.id.llayout_mac, R.id.llayout_ip};
        Class<?>[] screens = {BrowseWifiQualityActivity.class, BrowseWifiStrongActivity.class, BrowseWifiCheckerActivity.class,
                BrowsePingActivity.class, BrowseMacSearchActivity.class, BrowseIPSearchActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tools.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // These app rows only raise consent, and the final assertion shows that cancelling starts
        // nothing.
        for (int id : new int[] {R.id.layout_appManager, R.id.layout_appDatas}) {
            tools.findViewById(id).performClick();
            consentShown().findViewById(R.id.tv_cancle).performClick();
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void browsePasswordManagerOpensEmptyPlaceholder() {
        BrowseMainActivity a = browseMode();
        a.findViewById(R.id.llayout_manager).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowsePwdBackupActivity.class.getName(), started.getComponent().getClassName());
        BrowsePwdBackupActivity p = Robolectric.buildActivity(BrowsePwdBackupActivity.class, started).setup().get();
        assertEquals("密码管理", text(p, R.id.tv_title));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layout_desc).getVisibility());
        assertNull(((RecyclerView) p.findViewById(R.id.recyclerview)).getAdapter());
        p.findViewById(R.id.layout_back).performClick();
        assertTrue(p.isFinishing());
    }

    // The meters switch from kb/s to mb/s, two decimals, at 1024 kb/s
    @Test
    public void metersSwitchToMbPerSecondAt1024Kb() {
        BrowseMainActivity a = browseMode();
        // Calling the handler directly skips the queue, so the views change at once; what 2 feeds
        // download and what 1 upload. 2048000 / 1024 = 2000 kb/s, at least 1024, so 2000 / 1024 =
        // 1.953 shows as 1.95mb/s; 1048575 / 1024 = 1023.999 is cut to 1023 and stays in kb/s.
        BrowseNetManagerFragment.uiHandler.handleMessage(Message.obtain(null, 2, 2048000L));
        BrowseNetManagerFragment.uiHandler.handleMessage(Message.obtain(null, 1, 1048575L));
        assertEquals("1.95mb/s", text(a, R.id.tv_download_speed));
        assertEquals("1023kb/s", text(a, R.id.tv_upload_speed));
    }

    // On a mobile network the operator shows and the WiFi rows are hidden
    @Test
    public void netInfoOnMobileShowsOperator() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network becomes mobile here; the by-type WiFi entry is left as
        // Robolectric sets it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("中国移动");
        NetInfoActivity n = Robolectric.buildActivity(NetInfoActivity.class).setup().get();
        assertEquals("移动网络", text(n, R.id.tv_network_type));
        assertEquals("中国移动", text(n, R.id.tv_operatorname));
        assertEquals(View.GONE, n.findViewById(R.id.layout_wifiname).getVisibility());
        assertEquals(View.GONE, n.findViewById(R.id.layout_route_ip).getVisibility());
    }

    // Without a WiFi connection the device list says so and scans nothing
    @Test
    public void devicesWithoutWifiSaysNotConnected() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the by-type WiFi entry is marked disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        DevicesActivity d = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        assertEquals("WiFi未连接,无法显示。", text(d, R.id.tv_deviceCount));
        // No scan starts, so the spinner never shows.
        assertFalse(((SwipeRefreshLayout) d.findViewById(R.id.srlayout_swipe_refresh)).isRefreshing());
    }
}
