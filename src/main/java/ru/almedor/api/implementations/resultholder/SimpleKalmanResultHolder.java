/*
 * Smooths distance with a one-dimensional Kalman-style filter held in a KalmanUtil.Record, while
 * rssi is simply the latest raw reading. The first update seeds the record, and each later update
 * fuses the measurement and then widens the variance for the next step. discard resets both
 * fields, so the getters return null until the next update.
 */
package ru.almedor.api.implementations.resultholder;

import ru.almedor.api.internal_interfaces.IntResultHolder;
import ru.almedor.api.util.KalmanUtil;

public class SimpleKalmanResultHolder implements IntResultHolder {

    private KalmanUtil.Record currentRecord = null;
    private Float rssi = null;

    @Override
    public void update(float rssi, float distance) {
        this.rssi = rssi;
        if (currentRecord == null) {
            // The first sample is taken with variance 1 and no filtering, so getDistance returns
            // it unchanged.
            currentRecord = new KalmanUtil.Record(distance, 1);
            return;
        }

        // actual measuring value and its variance
        KalmanUtil.Record measured = new KalmanUtil.Record(
                distance,
                10
        );
        currentRecord = KalmanUtil.update(currentRecord, measured);

        // due to time move forward, our predicted value has higher variance
        KalmanUtil.Record corrupted = new KalmanUtil.Record(
                0,
                1
        );
        currentRecord = KalmanUtil.predict(currentRecord, corrupted);
    }

    @Override
    public void discard() {
        rssi = null;
        currentRecord = null;
    }

    @Override
    public Float getDistance() {
        return currentRecord == null ? null : currentRecord.mean;
    }

    @Override
    public Float getRssi() {
        return rssi;
    }

}
