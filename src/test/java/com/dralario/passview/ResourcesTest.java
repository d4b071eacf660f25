/*
 * Checks that every activity the manifest declares can start and be torn down under Robolectric,
 * and that each layout in DIALOGS inflates with views of the expected kinds. Both passes add
 * problems to one list instead of stopping at the first. A single assertion at the end prints the
 * whole list, one problem per line. The WiFi service is seeded before any activity starts, and the
 * TestHost stub server runs for the whole class.
 */
package com.dralario.passview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralario.netscanner.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Each entry is "layout:id,id,..." and is split at the colon, then at commas; an id's prefix
     * picks the class its view must be.
     */
    private static final String[] DIALOGS = {
            "alert_app_process:tv_appName,tv_start,tv_sysInfo,tv_gotoMarket,tv_copyPackageName,tv_copySignature,"
                    + "tv_copyAppName,tv_unInstall,tv_cancle",
            "alert_delete:tv_warn,tv_yes,tv_cancle",
            "alert_exit:tv_yes,tv_cancle",
            "alert_getinfo:tv_yes,tv_cancle,tv_tip,tv_tip1,tv_xy",
            "alert_permission:lv_permission,tv_yes",
            "alert_permissions_tip:tv_title,tv_yes,tv_tip,tv_cancle",
            "alert_pwdbackup_process:tv_wifi_name,layout_defaultQrCode,tv_hwQrCode,tv_xmQrCode,tv_mzQrCode,"
                    + "tv_delete,tv_cancle,tv_copyPwd",
            "alert_qrcode:tv_save,tv_cancle,tv_tip,img_qrcode",
            "alert_scan_result_process:layout_connect,tv_title,tv_result,tv_connect,tv_copy,tv_cancle,layout_up,tv_up",
            "alert_warn:layout_unShowAgain,img_checker,tv_yes,tv_cancle,tv_warn,view_unShowAgain"};

    @ClassRule
    public static final ExternalResource SERVER = TestHost.server();

    // Each manifest activity starts, each dialog layout holds the ids (and view kinds) its code looks up.
    @Test
    public void activitiesStartAndDialogLayoutsHoldTheirIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A loopback WifiInfo and an empty scan list give activities fixed WiFi answers while they
        // start.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        List<String> faults = new ArrayList<>();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo a : activities) {
            // Throwable is caught so an Error also becomes a fault line and the remaining
            // activities still run.
            try {
                ActivityController<? extends Activity> c =
                        Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class)).setup();
                // Runs work posted during setup, so failures in posted callbacks fall inside this
                // try too.
                shadowOf(Looper.getMainLooper()).idle();
                c.pause().stop().destroy();
            } catch (Throwable e) {
                faults.add(a.name + ": " + e);
            }
        }
        LayoutInflater inflater = LayoutInflater.from(app);
        for (String dialog : DIALOGS) {
            String[] parts = dialog.split(":");
            // This inflation is outside any try, so a layout name that does not resolve fails the
            // test at once.
            View root = inflater.inflate(app.getResources().getIdentifier(parts[0], "layout", app.getPackageName()), null);
            for (String id : parts[1].split(",")) {
                View v = root.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
                // For example "layout_connect" must be a LinearLayout, while "view_unShowAgain"
                // matches no prefix and only has to exist. A null view fails isInstance, so a
                // missing id is reported like a wrong kind.
                Class<?> kind = id.startsWith("tv_") ? TextView.class : id.startsWith("layout_") ? LinearLayout.class
                        : id.startsWith("img_") ? ImageView.class : id.startsWith("lv_") ? ListView.class : View.class;
                if (!kind.isInstance(v)) faults.add(parts[0] + " lacks " + kind.getSimpleName() + " " + id);
            }
        }
        // DIALOGS has 10 entries, so the sum is 40 only with 30 declared activities.
        assertEquals(30 + 10, activities.length + DIALOGS.length);
        assertEquals("", String.join("\n", faults));
    }
}
