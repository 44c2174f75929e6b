/*
 * Declares the singleton contract that turns any number of IntGeoBeacon readings into one
 * IBLocation, with IBError for failures; implementations in this package can return null.
 */
package ru.almedor.api.trilateration;

import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;

@Singleton
public interface IntLocationCalculator {
    public IBLocation calculateLocation(IntGeoBeacon... beacon) throws IBError;
}
