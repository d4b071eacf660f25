/*
 * Stand-in for the Android UPnP service's binder type (org.jupnp ships no Android module), as
 * ads.DeviceSearcher casts the binder of AndroidUpnpServiceImpl to it.
 */
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
