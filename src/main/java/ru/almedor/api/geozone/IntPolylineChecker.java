/*
 * Classifies a location against one polyline as inside, on its border, or outside.
 */
package ru.almedor.api.geozone;

import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntPolyline;

public interface IntPolylineChecker {
    enum Result {
        Inside,
        OnBorder,
        Outside,
    }

    Result checkLocation(IBLocation location, IntPolyline polyline);
}
