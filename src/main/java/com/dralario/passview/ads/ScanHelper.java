/*
 * Runs mDNS discovery with JmDNS bound to the device's WiFi IPv4 address and forwards each
 * resolved service to DevicesActivity's static handler. start tears down any earlier session,
 * creates JmDNS and registers typeListener; each newly seen service type gets serviceListener,
 * which asks for details when a service appears and posts one message per IPv4 address once it
 * resolves. start and stop share jmdns under the object lock, and stop hands the old instance to a
 * background thread to close.
 */
package com.dralario.passview.ads;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.dralario.passview.activity.DevicesActivity;
import com.dralario.passview.entity.DeviceInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * mDNS (Bonjour) discovery on the WiFi interface. Each resolved service is sent as a DeviceInfo
 * with what = 1 to DevicesActivity.scanHandler, keyed by its IPv4 address.
 */
public class ScanHelper {
    private Context context;
    /**
     * The running discovery session, or null when stopped; only start and stop change it.
     */
    private JmDNS jmdns;

    private ServiceListener serviceListener = new ServiceListener() {
        public void serviceAdded(ServiceEvent event) {
            // An added service carries no addresses yet, so its details are requested and the
            // answer arrives in serviceResolved.
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        // Nothing is sent for a removed service.
        public void serviceRemoved(ServiceEvent event) {
        }

        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            // Runs on a JmDNS thread; a service with two IPv4 addresses produces two messages, and
            // one with none produces no message.
            for (Inet4Address address : info.getInet4Addresses()) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setModel(address.getHostAddress());
                deviceInfo.setHostname(info.getName());
                deviceInfo.setMac(info.getQualifiedName());
                deviceInfo.setIpAddress(info.getType());
                deviceInfo.setIpv6(info.getSubtype());
                // Without a handler the DeviceInfo is dropped.
                Handler scanHandler = DevicesActivity.scanHandler;
                if (scanHandler != null) {
                    Message msg = scanHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = deviceInfo;
                    msg.sendToTarget();
                }
            }
        }
    };

    private ServiceTypeListener typeListener = new ServiceTypeListener() {
        public void serviceTypeAdded(ServiceEvent event) {
            event.getDNS().addServiceListener(event.getType(), serviceListener);
        }

        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }
    };

    public ScanHelper(Context context) {
        // Only the application context is kept, so the helper holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts discovery bound to the WiFi address; does nothing without one. JmDNS's own threads
     * do the work and call the listeners.
     */
    public synchronized void start() {
        // Stopping first lets start be called again without leaving the previous session running.
        stop();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // 0 means WiFi has no address, for example when it is not connected.
        if (ip == 0) {
            return;
        }
        try {
            InetAddress address = InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
            // Without a local interface JmDNS would fall back to the default one.
            if (NetworkInterface.getByInetAddress(address) == null) {
                return;
            }
            jmdns = JmDNS.create(address);
            jmdns.addServiceTypeListener(typeListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops discovery. Closing waits for JmDNS's goodbye, so it runs on its own thread.
     */
    public synchronized void stop() {
        if (jmdns != null) {
            final JmDNS closing = jmdns;
            // Clearing the field before the close thread starts means a following start sees no
            // session and builds a new one at once.
            jmdns = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
