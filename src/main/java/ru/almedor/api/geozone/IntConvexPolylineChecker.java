/*
 * Checker type that GeoZoneImpl picks for polylines reporting isConvex.
 */
package ru.almedor.api.geozone;

public interface IntConvexPolylineChecker extends IntPolylineChecker {
}
