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

import g.c.a.e.e_2;
import g.c.a.h.q.c_2;
import g.c.a.h.q.g_2;
import g.c.a.h.q.k;
import g.c.a.h.q.n;
import g.c.a.h.u.x;
import g.c.a.j.a_2;
import g.c.a.j.d_2;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Binds to the e_2 service and sends a DeviceInfo for each device passed to onDeviceAdded to
 * DevicesActivity.scanHandler.
 */
public class DeviceSearcher {
    private Context context;
    private DeviceSearcher.DeviceListener listener = new DeviceSearcher.DeviceListener();
    private g.c.a.e.c_2 service;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
                DeviceSearcher.this.service = (g.c.a.e.c_2)binder;
                // The listener is passed to d().p before the entries of d().f() are replayed
                // through onDeviceAdded, so entries present at bind time are sent too.
                DeviceSearcher.this.service.d().p(DeviceSearcher.this.listener);
                Iterator iterator = DeviceSearcher.this.service.d().f().iterator();

                while (iterator.hasNext()) {
                    c_2 device = (c_2) iterator.next();
                    DeviceSearcher.this.listener.onDeviceAdded(device);
                }

                DeviceSearcher.this.service.b().a();
        }

        public void onServiceDisconnected(ComponentName name) {
            DeviceSearcher.this.service = null;
        }
    };

    public DeviceSearcher(Context context) {
        this.context = context;
    }

    public void bind() {
        // bind and unbind both use the application context with the same connection object, as
        // unbindService requires.
        context.getApplicationContext().bindService(new Intent(context, e_2.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Does nothing until onServiceConnected has set service.
        if (service != null) {
            service.d().c(listener);
            context.getApplicationContext().unbindService(connection);
            this.service = null;
        }
    }

    public class DeviceListener extends a_2 {
        public DeviceListener() {
        }

        public void c(d_2 registry, g_2 remoteService) {
        }

        public void d(d_2 registry, k device) {
            onDeviceRemoved(device);
        }

        public void e(d_2 registry, k device, Exception ex) {
            onDeviceRemoved(device);
        }

        public void f(d_2 registry, k device) {
        }

        public void h(d_2 registry, k device) {
            onDeviceAdded(device);
        }

        public void onDeviceAdded(c_2 device) {
            Field field=null;
            URL url = null;
            try {
                // getDeclaredField finds only fields declared on the exact runtime class, not
                // inherited ones.
                field = device.p().getClass().getDeclaredField("descriptorURL");
                field.setAccessible(true);
                url = (URL) field.get(device.p());
            }catch (Exception e) {
                e.printStackTrace();
            }
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setModel(url.getHost());

            deviceInfo.setNetmask(device.l().d());
            deviceInfo.setFirmware(device.l().e().a());
            deviceInfo.setSerial(device.l().f().b());
            deviceInfo.setNotes(device.getType().getType());

            // The set removes duplicate "type:b" strings, so services sharing a type add one
            // entry.
            Set<String> set = new HashSet<>();
            n[] arrayOfServices = device.s();
            int j = arrayOfServices.length;

            for(int i = 0; i < j; ++i) {
                n service = arrayOfServices[i];
                x serviceType = service.g();
                set.add(serviceType.getType() + ":" + serviceType.b());
            }

            deviceInfo.setAliases(set);
            deviceInfo.appendTags(set);

            // The handler is read once so the null check and the send use the same instance.
            // Without a handler the DeviceInfo is dropped.
            Handler scanHandler = DevicesActivity.scanHandler;
            if (scanHandler != null) {
                Message msg = scanHandler.obtainMessage();
                msg.what = 2;
                msg.obj = deviceInfo;
                msg.sendToTarget();
            }
        }

        public void onDeviceRemoved(c_2 device) {
        }
    }
}
