/*
 * Estimates distance from RSSI with a log-distance path-loss model.
 */
package ru.almedor.api.hal.distance;

class DistanceCalculatorImpl implements HALDistanceCalculator {


    // path-loss exponent of the environment
    private static final double N = 2.4;

    @Override
    public double calculateDistance(int rssi, int measuredPower) {
        // Example: rssi -70 and measuredPower -59 give 10^(11/24) ≈ 2.87, and equal values give 1.
        return Math.pow(10, -1 * (rssi - measuredPower) / (10 * N));
    }
}
