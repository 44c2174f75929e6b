/*
 * Accumulates rssi and distance samples and returns derived values, which may be null.
 */
package ru.almedor.api.internal_interfaces;

public interface IntResultHolder {

    void update(float rssi, float distance);

    void discard();

    Float getDistance();

    Float getRssi();

}
