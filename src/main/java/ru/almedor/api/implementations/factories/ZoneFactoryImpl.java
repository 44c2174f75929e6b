/*
 * Creates zones through the LightDI injector from an identifier and a list of geo beacons,
 * requesting an IntZone but returning it as an IBZone; it needs IntZone bound in that injector.
 */
package ru.almedor.api.implementations.factories;

import com.midania.lightdi.LightDI;

import java.util.List;

import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntZone;
import ru.almedor.api.internal_interfaces.factories.IntZoneFactory;

public class ZoneFactoryImpl implements IntZoneFactory {
    public ZoneFactoryImpl() {}

    @Override
    public IBZone build(String identifier, List<IntGeoBeacon> beacons) {
        return LightDI.injector().createInstance(IntZone.class, identifier, beacons);
    }
}
