/*
 * Declares the singleton factory that builds one IntHalBeacon from one ScanElement.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.internal_interfaces.IntHalBeacon;

@Singleton
public interface IntHalBeaconFactory {
    public IntHalBeacon build(ScanElement scanElement);
}
