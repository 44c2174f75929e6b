/*
 * Creates geo beacons by having the LightDI injector instantiate the inner Beacon class, which
 * onCreate binds to IntGeoBeacon. Every build overload ends in one of two createInstance calls,
 * one from an identifier, point and UUID/major/minor, the other from a ready identity. The
 * coordinate and HAL-beacon overloads first turn their input into a point or an identity through
 * the injected location and identity factories. Beacons reach those same factories through their
 * enclosing factory, so its fields must be injected before any build call.
 */
package ru.almedor.api.implementations.factories;

import com.midania.lightdi.LightDI;
import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.interfaces.Injectable;

import java.util.UUID;

import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.IntResultHolder;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntBeaconIdentityFactory;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;

@Inject
public class BeaconFactoryImpl implements IntBeaconFactory, Injectable {

    /**
     * Used by build(IntHalBeacon) and by the Beacon constructor that takes UUID, major and minor.
     */
    @Inject
    private IntBeaconIdentityFactory _identityFactory;
    /**
     * Used by the coordinate overload and by the identity-based Beacon constructor.
     */
    @Inject
    private IntLocationFactory _locationFactory;

    public BeaconFactoryImpl() {
    }

    @Override
    public IntGeoBeacon build(
            String identifier, IBPoint location, UUID proximityUUID, Integer major, Integer minor) {
        // this goes first because Beacon is a non-static inner class whose constructor takes the
        // enclosing factory; the remaining arguments match Beacon(String, IBPoint, UUID, Integer,
        // Integer).
        return LightDI.injector().createInstance(IntGeoBeacon.class, this, identifier, location, proximityUUID, major, minor);
    }

    @Override
    public IntGeoBeacon build(
            String identifier, float x, float y, float z, float N, UUID proximityUUID, Integer major, Integer minor) {
        // The coordinates become a point first, so this overload ends in the same constructor as
        // the one above.
        IBPoint point = _locationFactory.build(x, y, z, N);
        return build(identifier, point, proximityUUID, major, minor);
    }

    @Override
    public IntGeoBeacon build(IBBeaconIdentity identity) {
        // Matches Beacon(IBBeaconIdentity), which takes the identifier from the identity and
        // places the beacon at 0, 0, 0, 0.
        return LightDI.injector().createInstance(IntGeoBeacon.class, this, identity);
    }

    @Override
    public IntGeoBeacon build(IntHalBeacon halBeacon) {
        // Only UUID, major and minor are copied from the HAL beacon; no identifier is passed, so
        // the beacon's identifier is whatever the identity factory leaves by default, and distance
        // and RSSI are not carried over here.
        IBBeaconIdentity identity = _identityFactory.build(
                halBeacon.getProximityUUID(), halBeacon.getMajor(), halBeacon.getMinor());
        return build(identity);
    }

    @Override
    public void onCreate() {
        // Every build overload relies on this binding, so onCreate has to run before the first
        // build.
        LightDI.injector().bind(IntGeoBeacon.class, BeaconFactoryImpl.Beacon.class);
    }

    @Override
    public void onInject(Object instance) {}

    /**
     * Keeps its own identifier, location and availability, delegates UUID, major and minor to an
     * identity object, and keeps RSSI and distance in an injected result holder.
     */
    @Inject
    private class Beacon implements IntGeoBeacon {

        private String          _identifier;
        private IBPoint         _location;
        /**
         * Starts false; only update and setAvailable turn it on.
         */
        private boolean         _available;
        private IBBeaconIdentity _identity;
        @Inject
        private IntResultHolder _resultHolder;

        @Override
        public void update(boolean available, Float rssi, Float distance) {
            // Availability is stored as given, and the readings are forwarded even when available
            // is false.
            _available = available;
            _resultHolder.update(rssi, distance);
        }

        @Override
        public void discard() {
            // The early return means repeated discards reach the result holder only once until the
            // beacon becomes available again.
            if (!_available) {
                return;
            }
            _available = false;
            _resultHolder.discard();
        }

        Beacon(String identifier, IBPoint location, UUID proximityUUID, Integer major, Integer minor) {
            _identifier = identifier;
            _location = location;
            // The identity gets no identifier here; getIdentifier reads the beacon's own field,
            // not the identity's.
            _identity = _identityFactory.build(proximityUUID, major, minor);
        }

        Beacon(IBBeaconIdentity identity) {
            _identifier = identity.getIdentifier();
            _location = _locationFactory.build(0, 0, 0, 0);
            _identity = identity;
        }

        @Override
        public String getIdentifier() {
            return _identifier;
        }

        @Override
        public void setIdentifier(String identifier) {
            _identifier = identifier;
        }

        @Override
        public UUID getProximityUUID() {
            return _identity.getProximityUUID();
        }

        @Override
        public void setProximityUUID(UUID proximityUUID) {
            _identity.setProximityUUID(proximityUUID);
        }

        @Override
        public Integer getMajor() {
            return _identity.getMajor();
        }

        @Override
        public void setMajor(Integer major) {
            _identity.setMajor(major);
        }

        @Override
        public Integer getMinor() {
            return _identity.getMinor();
        }

        @Override
        public void setMinor(Integer minor) {
            _identity.setMinor(minor);
        }

        @Override
        public IBPoint getLocation() {
            return _location;
        }

        @Override
        public Float getDistance() {
            return _resultHolder.getDistance();
        }

        @Override
        public Float getRssi() {
            return _resultHolder.getRssi();
        }

        @Override
        public boolean isAvailable() {
            return _available;
        }

        @Override
        public void setAvailable(boolean available) {
            _available = available;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            // Only identities can compare equal. A null major or minor on the other side matches
            // any value, so an identity of UUID U with no major or minor equals a beacon U/5/7.
            // The other side's UUID must be non-null.
            if (o instanceof IBBeaconIdentity) {
                IBBeaconIdentity that = (IBBeaconIdentity) o;
                boolean res = that.getProximityUUID().equals(getProximityUUID());
                res = res && (that.getMajor() == null || that.getMajor().equals(getMajor()));
                res = res && (that.getMinor() == null || that.getMinor().equals(getMinor()));
                return res;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Follows the identity's hash of UUID, major and minor, so setters that change those
            // parts change this hash too.
            return _identity.hashCode();
        }
    }
}
