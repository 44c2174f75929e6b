/*
 * Turns signal strength and a calibrated reference power into a distance estimate.
 */
package ru.almedor.api.hal.distance;

public interface HALDistanceCalculator {

    double calculateDistance(int rssi, int measuredPower);

}
