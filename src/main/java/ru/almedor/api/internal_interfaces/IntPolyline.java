/*
 * Identified list of points with a flag for whether the shape is convex.
 */
package ru.almedor.api.internal_interfaces;

import java.util.List;

import ru.almedor.api.interfaces.IBPoint;

public interface IntPolyline {

    String getIdentifier();

    List<IBPoint> getPoints();

    boolean isConvex();

}
