/*
 * Implements IntLocationCalculator with a calculateLocation that returns null for any input and
 * never throws.
 */
package ru.almedor.api.trilateration.implementations;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.trilateration.IntLocationCalculator;

class TrilateralCalculator3D implements IntLocationCalculator {

    @Override
    public IBLocation calculateLocation(IntGeoBeacon... beacon) throws IBError {
        return null;
    }
}
