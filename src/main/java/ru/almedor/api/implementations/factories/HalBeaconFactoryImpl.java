/*
 * Turns a HAL scan element into a beacon snapshot that copies proximity UUID, major, minor,
 * distance and RSSI when it is built. HalBeacon always reports itself available. It compares and
 * hashes by UUID, major and minor only, so two scans of the same beacon with different readings
 * are equal.
 */
package ru.almedor.api.implementations.factories;

import java.util.UUID;

import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.factories.IntHalBeaconFactory;

public class HalBeaconFactoryImpl implements IntHalBeaconFactory {
    public HalBeaconFactoryImpl() {}

    @Override
    public IntHalBeacon build(ScanElement scanElement) {
        return new HalBeacon(scanElement);
    }

    private static class HalBeacon implements IntHalBeacon {
        private UUID uuid;
        private Integer major;
        private Integer minor;
        private Float distance;
        private Float rssi;

        HalBeacon(ScanElement scanElement) {
            uuid = scanElement.getProximityUUID();
            major = scanElement.getMajor();
            minor = scanElement.getMinor();
            // Distance and RSSI are narrowed to float and boxed, so getters return copies fixed at
            // construction.
            distance = (float) scanElement.getDistance();
            rssi = (float) scanElement.getRssi();
        }

        @Override
        public UUID getProximityUUID() {
            return uuid;
        }

        @Override
        public Integer getMajor() {
            return major;
        }

        @Override
        public Integer getMinor() {
            return minor;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public Float getDistance() {
            return distance;
        }

        @Override
        public Float getRssi() {
            return rssi;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof IntHalBeacon) {
                IntHalBeacon that = (IntHalBeacon) o;
                // Both beacons need non-null UUID, major and minor here.
                return (that.getProximityUUID().equals(getProximityUUID())
                        && that.getMajor().equals(getMajor())
                        && that.getMinor().equals(getMinor()));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The formula matches the identity hash, so an identity and a HAL beacon with equal
            // parts hash alike; unlike there, null parts are not allowed.
            int result = getProximityUUID().hashCode();
            result = 31 * result + getMajor().hashCode();
            result = 31 * result + getMinor().hashCode();
            return result;
        }
    }
}
