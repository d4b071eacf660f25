/*
 * Stand-in for the Android UPnP service (org.jupnp ships no Android module; no LAN devices exist
 * here). It runs org.jupnp's real UpnpServiceImpl, registry and control point, but its network
 * router is never enabled: it opens no socket, and searches and announcements are dropped, so
 * nothing is sent and the registry stays empty.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.jupnp.transport.RouterImpl;

public class AndroidUpnpServiceImpl extends Service {
    private UpnpService upnpService;

    @Override
    public void onCreate() {
        super.onCreate();
        // false: skip the library's refusal to run its plain-Java configuration on Android.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
        }) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return new RouterImpl(getConfiguration(), protocolFactory) {
                    @Override
                    public boolean enable() {
                        return false;
                    }
                };
            }
        };
        // jupnp's UpnpServiceImpl builds its registry, router and control point in startup(), not
        // in its constructor, so the binder's getters rely on this call having run.
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    private class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
