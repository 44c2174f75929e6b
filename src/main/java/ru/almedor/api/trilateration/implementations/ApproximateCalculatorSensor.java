/*
 * Gates ApproximateCalculator behind device motion. The constructor registers this singleton with
 * the Android SensorManager for linear-acceleration events, and onSensorChanged raises the stored
 * peaks of |x| and |y|. calculateLocation clears the peaks and delegates to the averaging parent
 * only when their combined magnitude is large enough; otherwise it returns null.
 */
package ru.almedor.api.trilateration.implementations;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.util.AndroidUtil;

/**
 * Returns a location only after movement. The peak absolute x or y linear acceleration (gravity
 * left out) since the last accepted call must combine to at least 6.
 */
@Inject
@Singleton
public class ApproximateCalculatorSensor extends ApproximateCalculator implements SensorEventListener {

    private static final String TAG = "ApproximateCalculatorSensor";

    /**
     * Written by onSensorChanged and read and cleared by calculateLocation; between accepted calls
     * they can only grow.
     */
    private float ax = 0F;
    private float ay = 0F;

    private static final float MIN_ACCELERATION = 6F;

    public ApproximateCalculatorSensor() {
        // AndroidUtil.getContext() must already be usable when the injector builds this singleton.
        SensorManager sensorManager = (SensorManager) AndroidUtil.getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                SensorManager.SENSOR_DELAY_NORMAL
        );
    }

    @Override
    public IBLocation calculateLocation(final IntGeoBeacon... beacons) throws IBError {

        // Example: peaks 4 and 5 give sqrt(41) ≈ 6.4, so the parent runs; peaks 3 and 4 give 5, so
        // null is returned and the peaks are kept.
        if (sqrt(sqr(ax) + sqr(ay)) < MIN_ACCELERATION) {
            return null;
        } else {
            // Cleared before delegating, so the movement is used up even if the parent returns
            // null or throws.
            ay = 0F;
            ax = 0F;
            return super.calculateLocation(beacons);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Only the x and y axes count; values[2] is ignored.
            float ax_ = Math.abs(sensorEvent.values[0]);
            float ay_ = Math.abs(sensorEvent.values[1]);
            if (ax_ > ax) {
                ax = ax_;
            }
            if (ay_ > ay) {
                ay = ay_;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private float sqr(float a) {
        return (float)Math.pow(a, 2D);
    }

    private float sqrt(float a) {
        return (float)Math.sqrt(a);
    }
}
