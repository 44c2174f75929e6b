/*
 * Estimates a position as the mean x and y of nearby beacons. calculateLocation keeps beacons
 * whose distance is under 6, or the only beacon when there is just one. It hands them to
 * FunctionalUtil.lambda with a consumer that sums their coordinates, and the consumer's result is
 * a location at height EQUIVALENT_H with accuracy 0. When no beacon passes, the nearest beacon is
 * used instead, with its distance as the accuracy.
 */
package ru.almedor.api.trilateration.implementations;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.annotations.Singleton;

import java.util.Arrays;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.trilateration.IntLocationCalculator;
import ru.almedor.api.util.FunctionalUtil;

@Inject
@Singleton
public class ApproximateCalculator implements IntLocationCalculator {

    private static final String TAG = "ApproximateCalculator";

    protected static final float EQUIVALENT_H = 1.2f;

    @Inject
    protected IntLocationFactory locationFactory;


    @Override
    public IBLocation calculateLocation(final IntGeoBeacon... beacons) throws IBError {
        switch (beacons.length) {
            // An empty array returns null here, and beacons[0] below relies on that.
            case 0: return null;
            default: break;
        }
        // N is read from the first beacon even if the filter later drops it, and every averaged
        // result carries this value.
        final float N = beacons[0].getLocation().getN();
        return FunctionalUtil.lambda(Arrays.asList(beacons), new FunctionalUtil.Filter<IntGeoBeacon>() {
            @Override
            public boolean filter(IntGeoBeacon item) {
                // A lone beacon is kept at any distance; with two or more, only distances strictly
                // below 6 pass, so distances 2, 5.9 and 6 keep the first two.
                return beacons.length == 1 || item.getDistance() < 6F;
            }
        }, new FunctionalUtil.Consumer<IntGeoBeacon, IBLocation>() {
            // This consumer is created per call, so the running sums start at zero each time;
            // doubles limit rounding while adding many floats.
            private double xSum = 0;
            private double ySum = 0;
            private int len = 0;

            @Override
            public void consume(IntGeoBeacon item) {
                len++;
                xSum += item.getLocation().getX();
                ySum += item.getLocation().getY();
            }

            @Override
            public IBLocation result() {
                // Reached only when there were two or more beacons and all had distance 6 or more.
                if (len == 0) {
                    return getLocationByMinBeacon(beacons);
                }
                // Example: beacons at (0,0) and (4,2) give x 2 and y 1.
                float x = (float) (xSum / len);
                float y = (float) (ySum / len);
                return locationFactory.build(x, y, EQUIVALENT_H, N, 0F);
            }
        });
    }

    /**
     * Linear scan for the smallest getDistance. The strict comparison keeps the earlier beacon on
     * ties, and null comes back only for an empty array.
     */
    private IBLocation getLocationByMinBeacon(IntGeoBeacon[] beacons) {
        IntGeoBeacon resultBeacon = null;
        for (IntGeoBeacon beacon : beacons) {
            if (resultBeacon == null || beacon.getDistance() < resultBeacon.getDistance()) {
                resultBeacon = beacon;
            }
        }
        if (resultBeacon == null) {
            return null;
        }
        IBPoint point = resultBeacon.getLocation();
        // Unlike the averaged path, this uses the chosen beacon's own N and reports its distance
        // as the accuracy.
        return locationFactory.build(point.getX(), point.getY(), EQUIVALENT_H, point.getN(), resultBeacon.getDistance());
    }
}
