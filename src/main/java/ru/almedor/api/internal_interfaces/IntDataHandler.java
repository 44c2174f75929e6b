/*
 * Singleton that turns an untyped source object into the zones and geo beacons the library works
 * with, or throws IBError. Data is a plain holder with public mutable lists.
 */
package ru.almedor.api.internal_interfaces;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBZone;

@Singleton
public interface IntDataHandler {

    class Data {

        public List<IBZone> zones;
        public List<IntGeoBeacon> beacons;

        public Data(List<IBZone> zones, List<IntGeoBeacon> beacons) {
            this.zones = zones;
            this.beacons = beacons;
        }
    }

    Data prepareData(Object source) throws IBError;

}
