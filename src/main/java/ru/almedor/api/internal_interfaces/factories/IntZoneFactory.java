/*
 * Declares the singleton factory that builds a named IBZone from a list of IntGeoBeacon objects.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;

@Singleton
public interface IntZoneFactory {
    public IBZone build(String name, List<IntGeoBeacon> area);
}
