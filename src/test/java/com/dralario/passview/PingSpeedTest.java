package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.activity.PingActivity;
import com.dralario.passview.activity.SpeedTestActivity;
import com.dralario.passview.ads.PingTester;
import com.dralario.passview.browsemode.BrowseMainActivity;
import com.dralario.passview.browsemode.BrowsePingActivity;
import com.dralario.passview.browsemode.BrowseSpeedTestActivity;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PingSpeedTest {
    /**
     * A speed of at least 1 with a kb/s or mb/s unit. The first digit must be 1-9, so a reading of
     * zero never matches.
     */
    private static final String SPEED = "[1-9][\\d.]*(kb|mb)/s";

    /**
     * Shadow used where a speed test must measure real loopback traffic. The per-uid count is
     * forced to 0.
     */
    @Implements(TrafficStats.class)
    public static class LoopbackTraffic extends ShadowTrafficStats {
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 0;
        }

        /**
         * Parses the first number after "lo:" in /proc/net/dev, which is the loopback interface's
         * received bytes. For example, "  lo: 12345 67 ..." gives 12345. It returns 0 if there is
         * no such line and wraps a read failure in IllegalStateException.
         */
        @Implementation
        protected static long getTotalRxBytes() {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                    if (line.trim().startsWith("lo:")) return Long.parseLong(line.split(":")[1].trim().split("\\s+")[0]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return 0;
        }
    }

    /** Received bytes grow 1024 a millisecond, plus what the test adds at once. */
    @Implements(TrafficStats.class)
    public static class SteadyTraffic extends ShadowTrafficStats {
        /**
         * Volatile because the test writes it while another thread may read it through
         * getTotalRxBytes.
         */
        static volatile long added;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 0;
        }

        @Implementation
        protected static long getTotalRxBytes() {
            // At 1024 bytes per millisecond, one second adds 1,024,000 bytes, which is 1000 KiB,
            // so a one-second sample reads about 1000 kb/s.
            return added + System.currentTimeMillis() * 1024;
        }
    }

    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    /**
     * The same consent flag that HomeTest writes; the full-mode screens need it.
     */
    private static void consent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("my_config", 0).edit().putBoolean("agree_agreement", true).commit();
    }

    /**
     * Marks WiFi as a connected network in the shadow ConnectivityManager, which the speed test
     * requires before it will start.
     */
    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds the home, clicks its WiFi tab and runs the posted work so that tab's rows exist.
     */
    private static Activity home(Class<? extends Activity> main) {
        Activity home = Robolectric.buildActivity(main).setup().get();
        home.findViewById(R.id.layout_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Clicks a row, checks which screen its intent targets, and builds that screen from the intent
     * so the screen sees the extras a real start passes.
     */
    private static <T extends Activity> T open(Activity home, int row, Class<T> screen) {
        home.findViewById(row).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView has no view holders until it is measured and laid out: 1080 px wide exactly,
     * at most 1920 px tall. findViewHolderForAdapterPosition returns null for a position that was
     * not laid out.
     */
    private static View row(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int count(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * Reads the resource id that the state icon's background was inflated from, to tell the
     * success icon from the failure icon.
     */
    private static int stateIcon(View row) {
        return shadowOf(row.findViewById(R.id.img_state).getBackground()).getCreatedFromResId();
    }

    // Full-mode ping from the WiFi tab
    @Test
    public void pingFromWifiTab() throws Exception {
        consent();
        final PingActivity ping = open(home(MainActivity.class), R.id.llayout_ping, PingActivity.class);
        // A hot-list row is itself a TextView, so it is cast directly. Clicking row 0 fills the
        // input with that row's host.
        assertEquals("百度", ((TextView) row(ping, R.id.recyclerview_hot, 0)).getText().toString());
        row(ping, R.id.recyclerview_hot, 0).performClick();
        EditText input = ping.findViewById(R.id.et_keyword);
        assertEquals("www.baidu.com", input.getText().toString());
        // The host is replaced with loopback so replies are real and fast.
        input.setText("127.0.0.1");
        ping.findViewById(R.id.layout_ping).performClick();
        assertEquals("正在PING(点我停止)", text(ping, R.id.tv_state));
        // Pings run on their own thread, so the test waits for two rows, then clicks again to
        // stop.
        TestHost.waitUntil("two replies", 12000, () -> count(ping, R.id.recyclerview) >= 2);
        ping.findViewById(R.id.layout_ping).performClick();
        View first = row(ping, R.id.recyclerview, 0);
        assertEquals("1", text(first, R.id.tv_count));
        assertEquals("127.0.0.1", text(first, R.id.tv_replay_ip));
        assertTrue(text(first, R.id.tv_delay).matches("[\\d.]+ms"));
        assertEquals(R.drawable.icon_success, stateIcon(first));
        // The sent count carries a suffix, and both counts equal the number of rows, so every ping
        // got a reply and loss is 0.0%.
        assertEquals(count(ping, R.id.recyclerview) + "个", text(ping, R.id.tv_sendCount));
        assertEquals(count(ping, R.id.recyclerview) + "", text(ping, R.id.tv_recieveCount));
        assertEquals("0.0%", text(ping, R.id.tv_losePercent));
        assertTrue(text(ping, R.id.tv_delayed).matches("[\\d.]+ms"));
        // The state text returns to idle only after the run finishes; the host is then at the top
        // of the history list.
        TestHost.waitUntil("idle", 5000, () -> text(ping, R.id.tv_state).equals("开始PING"));
        assertEquals("127.0.0.1", ((TextView) row(ping, R.id.recyclerview_history, 0)).getText().toString());
    }

    // Browse-mode ping, started from the keyboard's search key
    @Test
    public void browsePingFromWifiTab() throws Exception {
        final BrowsePingActivity ping = open(home(BrowseMainActivity.class), R.id.llayout_ping, BrowsePingActivity.class);
        // The result header stays hidden until a ping starts.
        assertEquals(View.GONE, ping.findViewById(R.id.layout_ping_header).getVisibility());
        row(ping, R.id.recyclerview_hot, 1).performClick();
        EditText input = ping.findViewById(R.id.et_keyword);
        assertEquals("www.sina.com", input.getText().toString());
        input.setText("127.0.0.1");
        // The keyboard's search action starts the ping, just as the ping button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, ping.findViewById(R.id.layout_ping_header).getVisibility());
        TestHost.waitUntil("a reply", 8000, () -> count(ping, R.id.recyclerview) >= 1);
        ping.findViewById(R.id.layout_ping).performClick();
        View first = row(ping, R.id.recyclerview, 0);
        assertEquals("1", text(first, R.id.tv_count));
        assertEquals("127.0.0.1", text(first, R.id.tv_replay_ip));
        assertEquals("1个", text(ping, R.id.tv_sendCount));
        assertEquals("0.0%", text(ping, R.id.tv_losePercent));
        assertTrue(text(ping, R.id.tv_delayed).matches("[\\d.]+ms"));
        TestHost.waitUntil("idle", 5000, () -> text(ping, R.id.tv_state).equals("开始PING"));
        assertEquals("127.0.0.1", ((TextView) row(ping, R.id.recyclerview_history, 0)).getText().toString());
    }

    // A closed ping screen pings no more
    @Test
    public void browsePingStopsWhenClosed() throws Exception {
        ActivityController<BrowsePingActivity> c = Robolectric.buildActivity(BrowsePingActivity.class).setup();
        final BrowsePingActivity ping = c.get();
        ((EditText) ping.findViewById(R.id.et_keyword)).setText("127.0.0.1");
        ping.findViewById(R.id.layout_ping).performClick();
        TestHost.waitUntil("a reply", 8000, () -> count(ping, R.id.recyclerview) >= 1);
        // The screen is destroyed after the first reply. With 3.5 s then passed and the looper
        // idled, the list must still hold that single row.
        c.pause().stop().destroy();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(ping, R.id.recyclerview));
    }

    // A host that ping refuses counts as lost, with no average
    @Test
    public void refusedHostCountsAsLost() throws Exception {
        final BrowsePingActivity ping = Robolectric.buildActivity(BrowsePingActivity.class).setup().get();
        ((EditText) ping.findViewById(R.id.et_keyword)).setText("-c");
        ping.findViewById(R.id.layout_ping).performClick();
        TestHost.waitUntil("a result", 8000, () -> count(ping, R.id.recyclerview) >= 1);
        ping.findViewById(R.id.layout_ping).performClick();
        View first = row(ping, R.id.recyclerview, 0);
        // A failed attempt still adds a row: timeout text, the host as typed and the failure icon.
        // It gives 0 received, 100.0% loss and an empty average.
        assertEquals("请求超时", text(first, R.id.tv_delay));
        assertEquals("-c", text(first, R.id.tv_replay_ip));
        assertEquals(R.drawable.icon_false, stateIcon(first));
        assertEquals("0", text(ping, R.id.tv_recieveCount));
        assertEquals("100.0%", text(ping, R.id.tv_losePercent));
        assertEquals("", text(ping, R.id.tv_delayed));
    }

    // History keeps the five newest hosts, once each, across visits; an empty field only warns
    @Test
    public void historyKeepsFiveNewestOnce() throws Exception {
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        // With the input empty, a click only shows a toast and the header stays hidden.
        ping.findViewById(R.id.layout_ping).performClick();
        assertEquals("请输入ip或网址", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ping.findViewById(R.id.layout_ping_header).getVisibility());
        EditText input = ping.findViewById(R.id.et_keyword);
        // Seven starts over six hosts: .2 comes again last. Each host is started and stopped at
        // once, with a 5 ms pause before the next.
        for (String host : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.2"}) {
            input.setText(host);
            ping.findViewById(R.id.layout_ping).performClick();
            ping.findViewById(R.id.layout_ping).performClick();
            Thread.sleep(5);
        }
        PingActivity again = Robolectric.buildActivity(PingActivity.class).setup().get();
        // Newest first, five entries: the repeated .2 moves to the top rather than appearing
        // twice, and .1, the oldest, is dropped. A fresh PingActivity shows the same list, so the
        // history is stored.
        String[] newest = {"127.0.0.2", "127.0.0.6", "127.0.0.5", "127.0.0.4", "127.0.0.3"};
        for (Activity a : new Activity[] {ping, again}) {
            assertEquals(5, count(a, R.id.recyclerview_history));
            for (int i = 0; i < 5; i++) {
                assertEquals(newest[i], ((TextView) row(a, R.id.recyclerview_history, i)).getText().toString());
            }
        }
    }

    // The screens' timer threads end with the screen
    @Test
    public void timersEndWithTheirScreens() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(PingActivity.class, SpeedTestActivity.class)) {
            // Thread snapshot before the screen is built; TestHost.newTimers compares against it
            // to pick out the threads the screen started.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            Set<Thread> timers = TestHost.newTimers(before);
            assertTrue(screen.getSimpleName(), timers.size() > 0);
            c.pause().stop().destroy();
            // Every such thread must have ended within 5 s of destroy.
            TestHost.waitUntil(screen.getSimpleName() + " timers", 5000, () -> timers.stream().noneMatch(Thread::isAlive));
        }
    }

    // Speed test from the WiFi tab
    @Test
    @Config(shadows = LoopbackTraffic.class)
    public void speedTestFromWifiTab() throws Exception {
        consent();
        wifi();
        final SpeedTestActivity speed = open(home(MainActivity.class), R.id.llayout_speed, SpeedTestActivity.class);
        speed.findViewById(R.id.btn_start).performClick();
        // Idling runs the click's posted work so the button label changes to its stop text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("停止测速", text(speed, R.id.btn_start));
        // Waits until both a non-zero speed and some delay text are shown.
        TestHost.waitUntil("speeds and delay", 8000, () -> text(speed, R.id.tv_speed).matches(SPEED)
                && text(speed, R.id.tv_delayed).length() > 0);
        assertTrue(text(speed, R.id.tv_top_speed).matches(SPEED));
        assertTrue(text(speed, R.id.tv_delayed).matches("\\d+ms"));
        speed.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始测速", text(speed, R.id.btn_start));
        // After stopping, the shown speed must stay the same 1.2 s later, so no sample lands after
        // stop.
        String average = text(speed, R.id.tv_speed);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(average, text(speed, R.id.tv_speed));
    }

    // Without WiFi the start button does nothing
    @Test
    public void speedTestNeedsWifi() {
        // With no WiFi set in the shadow, a click leaves the button on its start label.
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        speed.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始测速", text(speed, R.id.btn_start));
    }

    // The speed test and the browse home tab's delay meter
    @Test
    @Config(shadows = LoopbackTraffic.class)
    public void browseSpeedTestFetchesFileUrl() throws Exception {
        final Activity home = home(BrowseMainActivity.class);
        // The browse home's WiFi tab runs a delay meter, whose reading shows up as whole
        // milliseconds.
        TestHost.waitUntil("home delay", 8000, () -> text(home, R.id.tv_delayed).matches("\\d+ms"));
        final BrowseSpeedTestActivity speed = open(home, R.id.llayout_speed, BrowseSpeedTestActivity.class);
        speed.findViewById(R.id.btn_start).performClick();
        TestHost.waitUntil("test started", 8000, () -> text(speed, R.id.btn_start).equals("停止测速"));
        // Once the test has started, the application's apkUrl holds the download address that the
        // test fetches.
        assertEquals("http://down.360safe.com/speedtest.bin", MyApplication.getInstance().apkUrl);
        TestHost.waitUntil("speeds and delay", 8000, () -> text(speed, R.id.tv_speed).matches(SPEED)
                && text(speed, R.id.tv_delayed).length() > 0);
        assertTrue(text(speed, R.id.tv_top_speed).matches(SPEED));
        assertTrue(text(speed, R.id.tv_delayed).matches("\\d+ms"));
        speed.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始测速", text(speed, R.id.btn_start));
    }

    // The delay meter's pinger reports a host that does not resolve or refuses each connect
    @Test
    public void pingerReportsUnreachableHost() throws Exception {
        wifi();
        // A name that cannot resolve and a loopback address that refuses the connection must both
        // end in onNetworkUnavailable within 8 s. onPingResult is ignored.
        for (String host : new String[] {"nohost.invalid", "127.0.0.2"}) {
            final CountDownLatch failed = new CountDownLatch(1);
            new PingTester(RuntimeEnvironment.getApplication(), host, new PingTester.PingListener() {
                @Override public void onPingResult(long avgTime, int pingResultCode) {
                }

                @Override public void onNetworkUnavailable() {
                    failed.countDown();
                }
            }).start();
            assertTrue(host, failed.await(8, TimeUnit.SECONDS));
        }
    }

    // Traffic while the screen sat idle is not in a test's first sample
    @Test
    @Config(shadows = SteadyTraffic.class)
    public void browseSpeedTestFirstSampleLeavesOutIdleTraffic() throws Exception {
        // The counter jumps by 100 MiB (100 << 20 = 104,857,600 bytes) after the screen is built
        // and 2 s before start.
        SteadyTraffic.added = 0;
        final BrowseSpeedTestActivity speed = Robolectric.buildActivity(BrowseSpeedTestActivity.class).setup().get();
        SteadyTraffic.added = 100L << 20;
        Thread.sleep(2000);
        speed.findViewById(R.id.btn_start).performClick();
        TestHost.waitUntil("a sample", 8000, () -> text(speed, R.id.tv_speed).matches(SPEED));
        // The first sample must read about 1000 kb/s (990 to 1009 with any decimals), so its
        // baseline is taken at start. A baseline taken at build time would add the 100 MiB jump to
        // that sample.
        assertTrue(text(speed, R.id.tv_speed), text(speed, R.id.tv_speed).matches("(99\\d|100\\d)[.\\d]*kb/s"));
        speed.findViewById(R.id.btn_start).performClick();
    }

    // A closed speed screen samples no more
    @Test
    public void browseSpeedTestStopsSamplingWhenClosed() throws Exception {
        ActivityController<BrowseSpeedTestActivity> c = Robolectric.buildActivity(BrowseSpeedTestActivity.class).setup();
        // The screen's "handler" field is read by reflection, so its queue can be checked after
        // the activity is gone.
        Handler screen = ReflectionHelpers.getField(c.get(), "handler");
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        // Message what=1 must not be pending 1.5 s after destroy.
        assertFalse("a sample after close", screen.hasMessages(1));
    }

    // The needle's dial, on both screens
    @Test
    public void needleAngleFollowsDial() {
        // The activities are built without setup, so no lifecycle runs; speedToAngle needs none.
        SpeedTestActivity full = Robolectric.buildActivity(SpeedTestActivity.class).get();
        BrowseSpeedTestActivity browse = Robolectric.buildActivity(BrowseSpeedTestActivity.class).get();
        // Paired rows of speed in kb and the expected angle. 0 gives -35, then 128→-20, 384→10,
        // 768→40, 3072→115 and 7680→190. 10240 and anything above it stays at 205, and -1 also
        // maps to 205. Both screens must agree on every pair.
        double[] kb = {0, 128, 384, 768, 3072, 7680, 10240, 20000, -1};
        int[] angle = {-35, -20, 10, 40, 115, 190, 205, 205, 205};
        for (int i = 0; i < kb.length; i++) {
            assertEquals("full " + kb[i], angle[i], full.speedToAngle(kb[i]));
            assertEquals("browse " + kb[i], angle[i], browse.speedToAngle(kb[i]));
        }
    }
}
