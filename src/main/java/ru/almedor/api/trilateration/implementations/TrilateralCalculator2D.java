/*
 * Locates a receiver in 2D by intersecting circles around beacons. getBeaconProjection turns each
 * beacon's slant distance into a horizontal radius, assuming the receiver sits at EQUIVALENT_H.
 * The public calculateLocation checks that all beacons share one N, then dispatches on count to
 * one of four solvers: a single beacon, a two-circle intersection, a three-circle linear solve, or
 * the mean of the four three-beacon solutions. With more than four beacons, the four nearest are
 * used. Every result passes through createLocation, which turns any NaN or infinite value into
 * null.
 */
package ru.almedor.api.trilateration.implementations;

import com.midania.lightdi.annotations.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.trilateration.IntLocationCalculator;

@Inject
class TrilateralCalculator2D implements IntLocationCalculator {

    private static final String TAG = "TrilateralCalculator2D";

    /**
     * Height assumed for the receiver; every result uses it as z, and getProjection measures each
     * beacon's height against it.
     */
    private static final float EQUIVALENT_H = 1.2f;
    @Inject
    private IntLocationFactory _locationFactory;

    /**
     * Compares each beacon's N with the previous one by exact float equality and throws on the
     * first mismatch; empty or single-beacon input always passes.
     */
    private void verifyLevel(IntGeoBeacon... beacons) throws IBError {
        IntGeoBeacon lastBeacon = null;
        for (IntGeoBeacon beacon : beacons) {
            if (lastBeacon != null && lastBeacon.getLocation().getN() != beacon.getLocation().getN()) {
                throw new IBError(IBError.Error.LocationDeterminationProblem, "Trying to trilaterate on beacons with different levels");
            }
            lastBeacon = beacon;
        }
    }

    @Override
    public IBLocation calculateLocation(IntGeoBeacon... beacon) throws IBError {
        verifyLevel(beacon);
        // Zero beacons give null; the overloads for two or more beacons report the first beacon's
        // N, which verifyLevel has made common to all.
        switch (beacon.length) {
            case 0:
                return null;
            case 1:
                return calculateLocation(beacon[0]);
            case 2:
                return calculateLocation(beacon[0], beacon[1]);
            case 3:
                return calculateLocation(beacon[0], beacon[1], beacon[2]);
            case 4:
                return calculateLocation(beacon[0], beacon[1], beacon[2], beacon[3]);
            default:
                // Sorting a copy leaves the caller's array order intact; ascending distance means
                // the four nearest beacons are used and the rest are dropped.
                List<IntGeoBeacon> beaconList = new ArrayList<>(Arrays.asList(beacon));
                Collections.sort(beaconList, new Comparator<IntGeoBeacon>() {
                    @Override
                    public int compare(IntGeoBeacon bLeft, IntGeoBeacon bRight) {
                        return Float.compare(bLeft.getDistance(), bRight.getDistance());
                    }
                });
                return calculateLocation(beaconList.get(0), beaconList.get(1), beaconList.get(2), beaconList.get(3));
        }
    }

    /**
     * Точка находится над маяком. Точность примерно равна расстоянию до маяка
     */
    private IBLocation calculateLocation(IntGeoBeacon one) {
        // Example: distance 2.5 to a beacon at z 2.7 gives radius sqrt(6.25 − 2.25) = 2, which
        // also becomes the accuracy.
        return createLocation(one.getLocation().getX(), one.getLocation().getY(), EQUIVALENT_H, one.getLocation().getN(), getBeaconProjection(one));
    }

    /**
     * Точка находится либо в пересечении двух окружностей, либо на пересечении окружности и линии между маяками если это невозможно,
     * Либо же на этой линии, если окружность одна - либо в центре, если они совпадают
     */
    private IBLocation calculateLocation(IntGeoBeacon one, IntGeoBeacon two) {
        float r1 = getBeaconProjection(one);
        float r2 = getBeaconProjection(two);
        SimplePoint p1 = new SimplePoint(one);
        SimplePoint p2 = new SimplePoint(two);
        // Identical centres with equal radii fall back to the single-beacon result; identical
        // centres with different radii continue and end in a null result.
        if (r1 == r2 && p1.x == p2.x && p1.y == p2.y) {
            // Маяки находятся в одной точке, а расстояние до них одинаково
            return calculateLocation(one);
        }
        float rangeBetweenBeacons = rangePoints(p1, p2);
        // Compares horizontal radii; circles nested inside one another without touching also take
        // the else branch, where a negative discriminant returns null.
        if (r1 + r2 < rangeBetweenBeacons) {
            // В этом случае точки на пересечении нет, поэтому её задаёт прямая между маяками
            float G = rangeBetweenBeacons - r1 - r2;
            // Делаем ошибку больше на --G/2--; alpha points from the second beacon to the first
            float alpha = (float) Math.atan2(p1.y - p2.y, p1.x - p2.x);
            float accuracy = G / 2f;
            // Example: centres (10,0) and (0,0) with radii 3 and 5 are 10 apart, so G is 2,
            // accuracy is 1 and the point is (6,0), midway across the gap between the circles.
            float delta_x = (r2 + accuracy) * (float) Math.cos(alpha);
            float delta_y = (r2 + accuracy) * (float) Math.sin(alpha);
            return createLocation(p2.x + delta_x, p2.y + delta_y, EQUIVALENT_H, one.getLocation().getN(), accuracy);
        } else {
            // В этом случае две окружности пересекаются
            return calculate2Location(p1, p2, r1, r2, one.getLocation().getN());
        }
    }

    private static final float INCREMENT = 0.05f;
    /**
     * Shift that fixPoints applies to coordinates that match exactly.
     */
    private static final float CRUTCH_FIXING_VALUE = 0.001f;

    /**
     * Mutable copy of a beacon's x and y, so fixPoints can shift coordinates without changing the
     * beacon's location.
     */
    private class SimplePoint {
        float x;
        float y;
        SimplePoint(IntGeoBeacon beacon) {
            this.x = beacon.getLocation().getX();
            this.y = beacon.getLocation().getY();
        }
    }

    // Сдвигаем совпадающие координаты, чтобы избежать деления на ноль
    private void fixPoints(SimplePoint ... points) {
        // Visits every ordered pair and shifts the outer point by 0.001 on any axis it shares with
        // the inner one. Example: (0,0), (0,5), (3,0) become (0.001,0.001), (0,5), (3,0).
        for (SimplePoint p1 : points) {
            for (SimplePoint p2 : points) {
                if (p1 == p2) {
                    continue;
                }
                if (p1.x == p2.x) {
                    p1.x += CRUTCH_FIXING_VALUE;
                }
                if (p1.y == p2.y) {
                    p1.y += CRUTCH_FIXING_VALUE;
                }
            }
        }
    }

    private IBLocation calculate2Location(SimplePoint one, SimplePoint two, float r1, float r2, float N) {
        float x, y;
        // Equal x would zero the denominator of E below, and equal y that of alpha and beta, so
        // these cases get their own solvers.
        if (one.x == two.x) {
            return calculate2LocationX0(one.x, one.y, two.y, r1, r2, N);
        } else if (one.y == two.y) {
            return calculate2LocationY0(one.x, two.x, one.y, r1, r2, N);
        }// В этом случае ответ надо искать в виде полуокружности
        float accuracy;
        // Subtracting the two circle equations gives the common chord's line y = alpha·x + beta;
        // substituting it into the first circle yields a·x² + b·x + c = 0.
        float alpha = (two.x - one.x) / (one.y - two.y);
        float beta = (sqr(one.x) - sqr(two.x) + sqr(one.y) - sqr(two.y) + sqr(r2) - sqr(r1)) / (2f * (one.y - two.y));

        float a = 1f + sqr(alpha);
        float b = 2f * (alpha * beta - one.x - one.y * alpha);
        float c = sqr(beta) - 2f * one.y * beta + sqr(one.x) + sqr(one.y) - sqr(r1);
        float D = sqr(b) - 4f * a * c;

        // D of exactly 0 means the circles touch at one point, which is taken with accuracy 0.
        if (D == 0f) { // Если (М=0) то берём центр в качестве координат
            x = -b / (2f * a);
            accuracy = 0f;
            y = alpha * x + beta;
        } else if (D > 0f) {
            // Here x1, x2 and y1, y2 are the two intersection points, not the beacon coordinates.
            float x1 = (-b + sqrt(D)) / (2f * a);
            float x2 = (-b - sqrt(D)) / (2f * a);
            float y1 = alpha * x1 + beta;
            float y2 = alpha * x2 + beta;

            // y = E·x + F is the line through the two beacon centres.
            float E = (two.y - one.y) / (two.x - one.x);
            float F = one.y - one.x * (two.y - one.y) / (two.x - one.x);
            // The chord and the centre line cross at the chord's midpoint, which becomes the
            // result; the accuracy is then half the chord length.
            x = (x1 * (y2 - y1) + (F - y1) * (x2 - x1)) / (y2 - y1 - E * (x2 - x1));
            y = E * x + F;
            accuracy = sqrt(sqr(x - x1) + sqr(y - y1));
        } else {
            // A negative D means the circles do not meet, so there is no result.
            return null;
        }
        return createLocation(x, y, EQUIVALENT_H, N, accuracy);
    }

    private IBLocation calculate2LocationX0(float x0, float y1, float y2, float r1, float r2, float N) {
        float x, y, accuracy;
        // With equal x the chord is horizontal, so y comes straight from the subtracted equations,
        // and the quadratic in x has roots x0 ± half the chord. Example: centres (0,0) and (0,6),
        // both with radius 5, give y 3, D 64 and root 4, so the result is (0,3) with accuracy 4.
        y = (sqr(y1) - sqr(y2) + sqr(r2) - sqr(r1)) / (2f * (y1 - y2));
        float b = -2f * x0;
        float c = sqr(y) - 2f * y1 * y + sqr(y1) + sqr(x0) - sqr(r1);
        float D = sqr(b) - 4f * c;
        if (D == 0f) {
            // Если это произошло, то точность ноль
            accuracy = 0f;
        } else if (D > 0f) {
            float xs1 = (-b + sqrt(D))/2f;
            accuracy = Math.abs(xs1 - x0);
        } else {
            return null;
        }
        x = x0;
        return createLocation(x, y, EQUIVALENT_H, N, accuracy);
    }

    private IBLocation calculate2LocationY0(float x1, float x2, float y0, float r1, float r2, float N) {
        float x, y, accuracy;
        // Mirror of calculate2LocationX0 with the axes swapped: x comes from the vertical chord,
        // the accuracy is half its length, and y stays y0.
        x = (sqr(x1) - sqr(x2) + sqr(r2) - sqr(r1)) / (2f * (x1 - x2));
        float b = -2f * y0;
        float c = sqr(x) - 2f * x1 * x + sqr(x1) + sqr(y0) - sqr(r1);
        float D = sqr(b) - 4f * c;
        if (D == 0f) {
            // Если это произошло, то точность ноль
            accuracy = 0f;
        } else if (D > 0f) {
            float ys1 = (-b + sqrt(D))/2f;
            accuracy = Math.abs(ys1 - y0);
        } else {
            return null;
        }
        y = y0;
        return createLocation(x, y, EQUIVALENT_H, N, accuracy);
    }

    /**
     * Решаем систему из трёх окружностей. The accuracy is the mean gap between each beacon's
     * distance to the solved point and its range, so consistent ranges give 0.
     */
    private IBLocation calculateLocation(IntGeoBeacon one, IntGeoBeacon two, IntGeoBeacon three) {
        float r1 = getBeaconProjection(one);
        float r2 = getBeaconProjection(two);
        float r3 = getBeaconProjection(three);
        SimplePoint p1 = new SimplePoint(one);
        SimplePoint p2 = new SimplePoint(two);
        SimplePoint p3 = new SimplePoint(three);
        // Nudges equal coordinates on these fresh copies, which no other triple shares.
        fixPoints(p1, p2, p3);
        // W and Z come from subtracting circle 2 from circle 1 and circle 3 from circle 2, giving
        // 2x(p2.x − p1.x) + 2y(p2.y − p1.y) = W and the matching equation for points 2 and 3 with
        // Z.
        float W = sqr(r1) - sqr(r2) - sqr(p1.x) - sqr(p1.y) + sqr(p2.x) + sqr(p2.y);
        float Z = sqr(r2) - sqr(r3) - sqr(p2.x) - sqr(p2.y) + sqr(p3.x) + sqr(p3.y);

        // Cramer's rule on those two linear equations; centres on one line make the denominator
        // zero or close to it.
        float x = (W * (p3.y - p2.y) - Z * (p2.y - p1.y)) / (2f * ((p2.x - p1.x) * (p3.y - p2.y) - (p3.x - p2.x) * (p2.y - p1.y)));
        float y1 = (W - 2f * x * (p2.x - p1.x)) / (2f * (p2.y - p1.y));
        float y2 = (Z - 2f * x * (p3.x - p2.x)) / (2f * (p3.y - p2.y));
        // Either equation gives y in exact arithmetic, and averaging them spreads rounding.
        // Example with beacons at z 1.2: centres (0,0), (6,2), (2,6) and radii sqrt 8, 4 and 4
        // give W 32, Z 0, x 2 and y 2, with accuracy near 0.
        float y = (y1 + y2) / 2f;
        float accuracy = (Math.abs(sqrt(sqr(x - p1.x) + sqr(y - p1.y)) - r1) + Math.abs(sqrt(sqr(x - p2.x) + sqr(y - p2.y)) - r2)
                + Math.abs(sqrt(sqr(x - p3.x) + sqr(y - p3.y)) - r3)) / 3f;
        return createLocation(x, y, EQUIVALENT_H, one.getLocation().getN(), accuracy);
    }

    /**
     * Рассматриваем все возможные комбинации при помощи 3-дального расчёта и находим среднюю точку
     */
    private IBLocation calculateLocation(IntGeoBeacon one, IntGeoBeacon two, IntGeoBeacon three, IntGeoBeacon four) {
        // Each triple is solved on its own; a null triple is dropped, so the mean uses only the
        // triples that produced finite values.
        IBLocation location123 = calculateLocation(one, two, three);
        IBLocation location124 = calculateLocation(one, two, four);
        IBLocation location134 = calculateLocation(one, three, four);
        IBLocation location234 = calculateLocation(two, three, four);
        List<IBLocation> locations = new ArrayList<>();
        if (location123 != null) {
            locations.add(location123);
        }
        if (location124 != null) {
            locations.add(location124);
        }
        if (location134 != null) {
            locations.add(location134);
        }
        if (location234 != null) {
            locations.add(location234);
        }
        int size = locations.size();
        if (size == 0) {
            return null;
        }
        float sumX = 0f;
        float sumY = 0f;
        float sumAccuracy = 0f;
        for (IBLocation location : locations) {
            sumX += location.getX();
            sumY += location.getY();
            sumAccuracy += location.getAccuracy();
        }
        // Accuracy is averaged the same way as x and y, and N comes from the first beacon.
        return createLocation(sumX / size, sumY / size, EQUIVALENT_H, one.getLocation().getN(), sumAccuracy / size);
    }

    /**
     * Получаем дальность до маяка, как катет треугольника, если предположить, что h = 1,2m
     */
    private float getBeaconProjection(IntGeoBeacon beacon) {
        return getProjection(beacon.getDistance(), beacon.getLocation().getZ());
    }

    /**
     * Получаем длину катета треуольника, если предположить, что высота = EQUIVALENT_H
     */
    private float getProjection(float distance, float height) {
        // Example: distance 5 to a beacon at z 4.2 gives sqrt(25 − 9) = 4. A distance shorter than
        // the height gap gives NaN, and every overload then ends in a null result.
        return sqrt(sqr(distance) - sqr(height - EQUIVALENT_H));
    }

    private float sqr(float a) {
        return (float)Math.pow(a, 2D);
    }

    private float sqrt(float a) {
        return (float)Math.sqrt(a);
    }

    private boolean testWrongFloat(float a) {
        return Float.isNaN(a) || Float.isInfinite(a);
    }

    /**
     * Rejects the non-finite values that zero denominators or square roots of negatives produce
     * above; z is always EQUIVALENT_H here but is checked the same way.
     */
    private IBLocation createLocation(float x, float y, float z, float n, float accuracy) {
        if (testWrongFloat(x)) {
            return null;
        }
        if (testWrongFloat(y)) {
            return null;
        }
        if (testWrongFloat(z)) {
            return null;
        }
        if (testWrongFloat(n)) {
            return null;
        }
        if (testWrongFloat(accuracy)) {
            return null;
        }
        return _locationFactory.build(x, y, z, n, accuracy);
    }

    private float rangePoints(SimplePoint one, SimplePoint two) {
        return sqrt(sqr(one.x - two.x) + sqr(one.y - two.y));
    }

}
