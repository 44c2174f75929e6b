/*
 * Zone type that GeoZoneImpl implements, adding nothing to IntZone.
 */
package ru.almedor.api.geozone;

import ru.almedor.api.internal_interfaces.IntZone;

public interface IntGeoZone extends IntZone {
}
