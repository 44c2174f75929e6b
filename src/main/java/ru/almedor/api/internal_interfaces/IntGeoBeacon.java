/*
 * Beacon that also has a location and accepts availability, rssi and distance updates, with
 * discard declared alongside.
 */
package ru.almedor.api.internal_interfaces;

import ru.almedor.api.interfaces.IBBeacon;
import ru.almedor.api.interfaces.IBPoint;

public interface IntGeoBeacon extends IBBeacon {

    IBPoint getLocation();

    void update(boolean isAvailable, Float rssi, Float distance);

    void discard();

}
