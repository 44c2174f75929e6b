/*
 * Classifies a location against any polyline by casting a horizontal ray and combining the
 * per-edge results of the injected ray checker.
 */
package ru.almedor.api.geozone.implementations;

import com.midania.lightdi.annotations.Inject;

import java.util.List;

import ru.almedor.api.geozone.IntPolylineChecker;
import ru.almedor.api.geozone.IntRayChecker;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntPolyline;

@Inject
class PolyChecker implements IntPolylineChecker {

    @Inject private IntRayChecker _rayChecker;

    public Result checkLocation(IBLocation location, IntPolyline polyline) {
        int res = 1; // 0 means the location lies on the border
        List<IBPoint> points = polyline.getPoints();
        int pointsCount = points.size();

        // Walks every edge, with the last point wrapping back to the first. Multiplying the
        // results makes any 0 (the location on an edge) final; otherwise the product is -1 for an
        // odd number of crossings and 1 for an even number. An empty list skips the loop and gives
        // Outside.
        for(int i = 0; i < pointsCount; ++i) {
            IBPoint pointA = points.get(i);
            IBPoint pointB = points.get(i < pointsCount - 1 ? i+1: 0);

            res *= _rayChecker.check(pointA, pointB, location);
        }

        Result result;
        switch(res) {
            case -1: result = Result.Inside; break;
            case 0: result = Result.OnBorder; break;
            case 1: result = Result.Outside; break;
            default:
                result = Result.Outside;
                break;
        }

        return result;
    }
}
