/*
 * Reports only the latest rssi and distance exactly as given, with no smoothing.
 */
package ru.almedor.api.implementations.resultholder;

import ru.almedor.api.internal_interfaces.IntResultHolder;

class SimpleResultHolder implements IntResultHolder {

    private float _rssi;
    private float _distance;

    @Override
    public void update(float rssi, float distance) {
        _rssi = rssi;
        _distance = distance;
    }

    @Override
    public void discard() {
        //Do nothing;
    }

    @Override
    public Float getDistance() {
        // Before any update this returns 0 rather than null, and discard does not reset it.
        return _distance;
    }

    @Override
    public Float getRssi() {
        return _rssi;
    }

}
