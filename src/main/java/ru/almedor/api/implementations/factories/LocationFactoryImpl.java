/*
 * Builds locations that record x, y, z, N, an accuracy and the wall-clock creation time in
 * milliseconds. Both overloads create the same Location class and hand it back through
 * GenericUtil.cast as the type the caller asks for. The point overload sets accuracy to 0.
 */
package ru.almedor.api.implementations.factories;

import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.interfaces.IBTimedLocation;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.util.GenericUtil;

public class LocationFactoryImpl implements IntLocationFactory {

    public LocationFactoryImpl() {
    }

    @Override
    public <T extends IBLocation> T build(float x, float y, float z, float N, float accuracy) {
        return GenericUtil.cast(new Location(x, y, z, N, accuracy));
    }

    @Override
    public <T extends IBPoint> T build(float x, float y, float z, float N) {
        return GenericUtil.cast(new Location(x, y, z, N, 0));
    }


    /**
     * Has no setters, so every field is fixed at construction and each new reading needs a new
     * instance.
     */
    private static class Location implements IBTimedLocation {
        private long _timestamp;
        private float _accuracy;
        private float _x;
        private float _y;
        private float _z;
        private float _N;

        public Location(float x, float y, float z, float N, float accuracy) {
            _accuracy = accuracy;
            _x = x;
            _y = y;
            _z = z;
            _N = N;
            // Taken when the factory builds the location, not when any measurement behind the
            // coordinates was made.
            _timestamp = System.currentTimeMillis();
        }

        @Override
        public float getAccuracy() {
            return _accuracy;
        }

        @Override
        public float getX() {
            return _x;
        }

        @Override
        public float getY() {
            return _y;
        }

        @Override
        public float getZ() {
            return _z;
        }

        @Override
        public float getN() {
            return _N;
        }

        @Override
        public Long getTimestamp() {
            // Boxed from a primitive field, so it is never null.
            return _timestamp;
        }
    }
}
