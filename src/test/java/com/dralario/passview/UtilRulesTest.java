/*
 * Checks three device helpers against fixed inputs under Robolectric: the cipher type read from an
 * access point's capabilities string, the numeric security type of a saved network, and the ARP
 * table, which is compared with a separate parse of the kernel's /proc/net/arp on the machine
 * running the test.
 */
package com.dralario.passview;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.ads.WifiHelper;
import com.dralario.passview.ads.WifiHelper.WifiCipherType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Builds a bare scan result whose only field is the capabilities text, so the cipher comes
     * from that string alone, and asks a new WifiHelper bound to the Robolectric application.
     */
    private static WifiCipherType cipher(String capabilities) {
        ScanResult r = new ScanResult();
        r.capabilities = capabilities;
        return new WifiHelper(RuntimeEnvironment.getApplication()).getCipherType(r);
    }

    private static int security(int keyMgmt, String wepKey) {
        WifiConfiguration c = new WifiConfiguration();
        // A negative keyMgmt leaves every key management bit clear; wepKeys[0] is assigned in
        // every case, null included.
        if (keyMgmt >= 0) c.allowedKeyManagement.set(keyMgmt);
        c.wepKeys[0] = wepKey;
        return DeviceUtils.getSecurityType(c);
    }

    // Cipher type from an access point's capabilities
    @Test
    public void cipherTypeFromCapabilities() {
        assertEquals(WifiCipherType.WIFI_CIPHER_WEP, cipher("[WEP][ESS]"));
        assertEquals(WifiCipherType.WIFI_CIPHER_WPA, cipher("[WPA2-PSK-CCMP][ESS]"));
        assertEquals(WifiCipherType.WIFI_CIPHER_WPA, cipher("[RSN-SAE-CCMP][ESS]"));
        assertEquals(WifiCipherType.WIFI_CIPHER_NOPASS, cipher("[ESS]"));
        assertEquals(WifiCipherType.WIFI_CIPHER_NOPASS, cipher(null));
    }

    // Security type of a saved network, 0 open, 1 WEP, 2 personal, 3 enterprise
    @Test
    public void securityTypeOfSavedNetwork() {
        assertEquals(2, security(WifiConfiguration.KeyMgmt.WPA_PSK, null));
        assertEquals(2, security(WifiConfiguration.KeyMgmt.SAE, null));
        assertEquals(3, security(WifiConfiguration.KeyMgmt.WPA_EAP, null));
        // Under NONE the answer rests on the WEP key alone: a quoted key in slot 0 gives 1, null
        // gives 0.
        assertEquals(1, security(WifiConfiguration.KeyMgmt.NONE, "\"abcde\""));
        assertEquals(0, security(WifiConfiguration.KeyMgmt.NONE, null));
    }

    // The ARP table holds the kernel's complete entries, header and incomplete rows left out
    @Test
    public void arpTableHoldsCompleteKernelEntries() throws Exception {
        Map<String, String> table = DeviceUtils.getArpTable();
        Map<String, String> expected = new HashMap<>();
        // Takes the first dotted IPv4 address at a line start and the first colon-separated MAC
        // after it; the header line has no such address, and all-zero MACs are dropped below.
        Matcher m = Pattern.compile("(?m)^(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s.*?((?:[0-9a-f]{2}:){5}[0-9a-f]{2})")
                .matcher(new String(Files.readAllBytes(Paths.get("/proc/net/arp"))));
        while (m.find()) if (!m.group(2).equals("00:00:00:00:00:00")) expected.put(m.group(1), m.group(2));
        assertEquals(expected, table);
    }
}
