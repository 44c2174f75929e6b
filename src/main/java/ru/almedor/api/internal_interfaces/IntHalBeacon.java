/*
 * Read-only view of a beacon as reported by the hardware layer: identity, distance, rssi and
 * availability.
 */
package ru.almedor.api.internal_interfaces;

import java.util.UUID;

public interface IntHalBeacon {

    UUID getProximityUUID();

    Integer getMajor();

    Integer getMinor();

    Float getDistance();

    Float getRssi();

    boolean isAvailable();

}
