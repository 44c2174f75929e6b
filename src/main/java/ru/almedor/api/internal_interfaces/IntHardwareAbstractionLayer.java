/*
 * Singleton wrapper around beacon scanning hardware. A single Listener is set and receives ranged
 * beacons with or without a region name, region entry state changes and errors. Lifecycle methods
 * init, which may throw IBError, start, stop and release are declared alongside isStarted and
 * onLowMemory. Regions are added by identity and removed by identifier or all at once.
 */
package ru.almedor.api.internal_interfaces;

import com.midania.lightdi.annotations.Singleton;

import java.util.Collection;
import java.util.List;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBBeaconIdentity;

@Singleton
public interface IntHardwareAbstractionLayer {

    interface Listener {

        void onBeaconsRange(List<IntHalBeacon> beacons, String region);

        void onBeaconsRange(Collection<IntHalBeacon> beacons);

        void onStateUpdated(boolean isEnteredInRegion, String region);

        void onError(IBError error);

    }

    boolean isStarted();

    void setListener(Listener listener);

    void start();

    void stop();

    void addRegion(IBBeaconIdentity beacon);

    void removeRegion(String identifier);

    void removeAllRegions();

    void init() throws IBError;

    void release();

    void onLowMemory();

}
