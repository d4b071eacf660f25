/*
 * Discovers UPnP devices through the jupnp Android service and forwards each one to the devices
 * screen as a DeviceInfo message. bind() starts the binding; once the service connects, the
 * listener is registered, devices already in the registry are replayed, and a network search is
 * started, so later arrivals come in through remoteDeviceAdded. onDeviceAdded turns each device
 * into a DeviceInfo and posts it with what = 2 to DevicesActivity.scanHandler when that handler is
 * set. unbind() undoes both the listener registration and the binding, while removal callbacks go
 * to onDeviceRemoved, which has no body.
 */
package com.dralario.passview.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dralario.passview.activity.DevicesActivity;
import com.dralario.passview.entity.DeviceInfo;

import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Binds to the jupnp service and sends a DeviceInfo for each device passed to onDeviceAdded to
 * DevicesActivity.scanHandler.
 */
public class DeviceSearcher {
    private Context context;
    /**
     * One listener instance is used for registration, for the replay in onServiceConnected and for
     * removal in unbind, so removeListener gets the same object that addListener received.
     */
    private DeviceSearcher.DeviceListener listener = new DeviceSearcher.DeviceListener();
    private org.jupnp.android.AndroidUpnpService service;
    /**
     * Holds the result of bindService; unbind() calls unbindService only when this is true, so a
     * bind that failed is not unbound.
     */
    private boolean bound;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to the service interface; service stays null until this runs
                // and again after onServiceDisconnected.
                DeviceSearcher.this.service = (org.jupnp.android.AndroidUpnpService)binder;
                // The listener is passed to addListener before the entries of getDevices() are replayed
                // through onDeviceAdded, so entries present at bind time are sent too.
                DeviceSearcher.this.service.getRegistry().addListener(DeviceSearcher.this.listener);
                Iterator<Device> iterator = DeviceSearcher.this.service.getRegistry().getDevices().iterator();

                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    DeviceSearcher.this.listener.onDeviceAdded(device);
                }

                // search() sends a discovery request on the network; devices that answer reach the
                // registry later and arrive through remoteDeviceAdded.
                DeviceSearcher.this.service.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared here; the binding itself stays, so unbind() still
            // releases it through the bound flag.
            DeviceSearcher.this.service = null;
        }
    };

    public DeviceSearcher(Context context) {
        this.context = context;
    }

    public void bind() {
        bound = context.getApplicationContext().bindService(new Intent(context, AndroidUpnpServiceImpl.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // The binding is released even before onServiceConnected has set service.
        if (service != null) {
            service.getRegistry().removeListener(listener);
            this.service = null;
        }
        if (bound) {
            context.getApplicationContext().unbindService(connection);
            bound = false;
        }
    }

    public class DeviceListener extends DefaultRegistryListener {
        public DeviceListener() {
        }

        /**
         * Local devices are ignored, so only remote devices reach onDeviceAdded through the
         * registry callbacks; the replay at bind time is the one path that passes every registry
         * entry.
         */
        public void localDeviceAdded(Registry registry, LocalDevice device) {
        }

        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            onDeviceRemoved(device);
        }

        /**
         * A failed discovery is handled the same way as a removal.
         */
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            onDeviceRemoved(device);
        }

        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        }

        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            onDeviceAdded(device);
        }

        public void onDeviceAdded(Device device) {
            Field field=null;
            URL url = null;
            try {
                // getDeclaredField looks only at the identity's own class, not its superclasses;
                // if no field named descriptorURL is found there, the exception is caught and
                // printed.
                field = device.getIdentity().getClass().getDeclaredField("descriptorURL");
                field.setAccessible(true);
                url = (URL) field.get(device.getIdentity());
            }catch (Exception e) {
                e.printStackTrace();
            }
            DeviceInfo deviceInfo = new DeviceInfo();
            // Only the host part of the descriptor URL, without scheme, port or path, is stored,
            // through setModel.
            deviceInfo.setModel(url.getHost());

            // The remaining fields come from the device description: friendly name, manufacturer,
            // model name and the device type string, in that order.
            deviceInfo.setNetmask(device.getDetails().getFriendlyName());
            deviceInfo.setFirmware(device.getDetails().getManufacturerDetails().getManufacturer());
            deviceInfo.setSerial(device.getDetails().getModelDetails().getModelName());
            deviceInfo.setNotes(device.getType().getType());

            // The set removes duplicate "type:version" strings, so services sharing a type add one
            // entry.
            Set<String> set = new HashSet<>();
            Service[] services = device.getServices();

            for(int i = 0; i < services.length; ++i) {
                Service service = services[i];
                ServiceType serviceType = service.getServiceType();
                // A service whose type is AVTransport with version 1 adds the entry AVTransport:1.
                set.add(serviceType.getType() + ":" + serviceType.getVersion());
            }

            // The same set is passed to both setAliases and appendTags.
            deviceInfo.setAliases(set);
            deviceInfo.appendTags(set);

            // The handler comes from a static field; while it is null, the DeviceInfo is built and
            // then dropped.
            Handler scanHandler = DevicesActivity.scanHandler;
            if (scanHandler != null) {
                Message msg = scanHandler.obtainMessage();
                // The message carries what = 2 and the DeviceInfo as obj; sendToTarget queues it
                // on the handler's own looper rather than running it on the registry callback
                // thread.
                msg.what = 2;
                msg.obj = deviceInfo;
                msg.sendToTarget();
            }
        }

        /**
         * Has no body, so removals and failed discoveries send no message.
         */
        public void onDeviceRemoved(Device device) {
        }
    }
}
