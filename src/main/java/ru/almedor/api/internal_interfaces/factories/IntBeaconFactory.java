/*
 * Declares the singleton factory for IntGeoBeacon objects. It builds them from a name with either
 * an IBPoint or separate x, y, z and N values, plus a UUID, major and minor. It can also build
 * them from an IBBeaconIdentity or from an IntHalBeacon.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import java.util.UUID;

import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntHalBeacon;

@Singleton
public interface IntBeaconFactory {
    public IntGeoBeacon build(String name, IBPoint location, UUID uuid, Integer major, Integer minor);
    public IntGeoBeacon build(String name, float x, float y, float z, float n, UUID uuid, Integer major, Integer minor);
    public IntGeoBeacon build(IBBeaconIdentity identity);
    public IntGeoBeacon build(IntHalBeacon halBeacon);
}
