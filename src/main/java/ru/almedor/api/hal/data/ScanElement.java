package ru.almedor.api.hal.data;

import java.util.UUID;

/**
 * One parsed iBeacon reading: the beacon's identity, the signal strength it was heard with and the
 * distance estimated from it.
 */
public class ScanElement {

    private final UUID _proximityUUID;
    private final int _major;
    private final int _minor;
    private final int _rssi;
    private final double _distance;

    public ScanElement(UUID proximityUUID, int major, int minor, int rssi, double distance) {
        _proximityUUID = proximityUUID;
        _major = major;
        _minor = minor;
        _rssi = rssi;
        _distance = distance;
    }

    public UUID getProximityUUID() {
        return _proximityUUID;
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public int getRssi() {
        return _rssi;
    }

    public double getDistance() {
        return _distance;
    }
}
