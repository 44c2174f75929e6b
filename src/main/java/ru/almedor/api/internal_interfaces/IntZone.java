/*
 * Zone with internal metrics: minimum distance, summed rssi, monitoring control and release.
 */
package ru.almedor.api.internal_interfaces;

import ru.almedor.api.interfaces.IBZone;

public interface IntZone extends IBZone {

    float getMinDistance();

    float getSumRssi();

    boolean isMonitored();

    void startMonitoring();

    void stopMonitoring();

    void release();

}
