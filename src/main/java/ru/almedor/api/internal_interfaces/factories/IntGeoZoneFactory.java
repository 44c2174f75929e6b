/*
 * Declares the singleton factory that builds an IntGeoZone from a name and a list of IntPolyline
 * objects.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.geozone.IntGeoZone;
import ru.almedor.api.internal_interfaces.IntPolyline;

@Singleton
public interface IntGeoZoneFactory {
    public IntGeoZone build(String name, List<IntPolyline> lines);
}
