/*
 * Creates geo zones through the LightDI injector, passing the identifier and polyline list on
 * unchanged; it needs IntGeoZone bound in that injector.
 */
package ru.almedor.api.implementations.factories;

import com.midania.lightdi.LightDI;

import java.util.List;

import ru.almedor.api.geozone.IntGeoZone;
import ru.almedor.api.internal_interfaces.IntPolyline;
import ru.almedor.api.internal_interfaces.factories.IntGeoZoneFactory;

public class GeoZoneFactoryImpl implements IntGeoZoneFactory {
    public GeoZoneFactoryImpl() {}

    @Override
    public IntGeoZone build(String identifier, List<IntPolyline> polylines) {
        return LightDI.injector().createInstance(IntGeoZone.class, identifier, polylines);
    }
}
