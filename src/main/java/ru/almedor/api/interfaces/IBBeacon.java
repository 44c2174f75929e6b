/*
 * Beacon identity plus its latest distance, rssi and an availability flag.
 */
package ru.almedor.api.interfaces;

public interface IBBeacon extends IBBeaconIdentity {

    Float getDistance();

    Float getRssi();

    boolean isAvailable();

    void setAvailable(boolean available);

}
