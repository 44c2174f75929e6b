/*
 * Declares the singleton factory for IBBeaconIdentity values: a no-argument build, overloads
 * taking a mac string and proximity UUID with optional major and minor, and one taking a UUID,
 * major and minor without mac.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import java.util.UUID;

import ru.almedor.api.interfaces.IBBeaconIdentity;

@Singleton
public interface IntBeaconIdentityFactory {
    public IBBeaconIdentity build();
    public IBBeaconIdentity build(String mac, UUID proximityUUID, Integer major, Integer minor);
    public IBBeaconIdentity build(String mac, UUID proximityUUID, Integer major);
    public IBBeaconIdentity build(String mac, UUID proximityUUID);
    public IBBeaconIdentity build(UUID proximityUUID, Integer major, Integer minor);
}
