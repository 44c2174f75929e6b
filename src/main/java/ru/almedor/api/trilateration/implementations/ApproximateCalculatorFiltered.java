/*
 * Smooths the nearest beacon's position across calls. calculateLocation picks the beacon with the
 * smallest distance and passes its x and y to applyKalman, which keeps one KalmanUtil.Record per
 * axis in this singleton. It then builds a location at EQUIVALENT_H from the records' means, with
 * accuracy sqrt(var_x² + var_y²). Each result therefore depends on all earlier calls, not only on
 * the current beacons.
 */
package ru.almedor.api.trilateration.implementations;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.trilateration.IntLocationCalculator;
import ru.almedor.api.util.KalmanUtil;
import ru.almedor.api.util.MathUtil;

@Inject
@Singleton
public class ApproximateCalculatorFiltered implements IntLocationCalculator {

    private static final String TAG = "ApproximateCalculatorFiltered";

    protected static final float EQUIVALENT_H = 1.2f;

    @Inject
    protected IntLocationFactory locationFactory;
    /**
     * Both stay null until the first non-empty call and are always assigned together.
     */
    private KalmanUtil.Record xRecord = null;
    private KalmanUtil.Record yRecord = null;


    @Override
    public IBLocation calculateLocation(final IntGeoBeacon... beacons) throws IBError {
        IntGeoBeacon resultBeacon = null;
        for (IntGeoBeacon beacon : beacons) {
            if (resultBeacon == null || beacon.getDistance() < resultBeacon.getDistance()) {
                resultBeacon = beacon;
            }
        }
        // An empty array returns null before applyKalman, leaving both records untouched.
        if (resultBeacon == null) {
            return null;
        }
        IBPoint point = resultBeacon.getLocation();
        // Must come before the build below, which reads both records; on the first call this is
        // what creates them.
        applyKalman(point.getX(), point.getY());
        return locationFactory.build(
                xRecord.mean,
                yRecord.mean,
                EQUIVALENT_H,
                point.getN(),
                MathUtil.sqrt(MathUtil.sqr(xRecord.var) + MathUtil.sqr(yRecord.var))
        );
    }


    private void applyKalman(float x, float y) {
        // Later calls pass the reading to update as Record(value, 10F), then call predict with
        // Record(0F, 1F), handling x and y alike.
        if (xRecord != null && yRecord != null) {
            xRecord = KalmanUtil.update(xRecord, new KalmanUtil.Record(x, 10F));
            yRecord = KalmanUtil.update(yRecord, new KalmanUtil.Record(y, 10F));
            xRecord = KalmanUtil.predict(xRecord, new KalmanUtil.Record(0F, 1F));
            yRecord = KalmanUtil.predict(yRecord, new KalmanUtil.Record(0F, 1F));
        } else {
            // The first reading seeds both records directly, skipping update and predict.
            xRecord = new KalmanUtil.Record(x, 1F);
            yRecord = new KalmanUtil.Record(y, 1F);
        }
    }
}
