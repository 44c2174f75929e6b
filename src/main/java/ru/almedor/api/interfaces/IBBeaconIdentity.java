/*
 * Mutable identity of a beacon or region: a string identifier plus proximity UUID, major and
 * minor. Major and minor are boxed Integers, so they can be null.
 */
package ru.almedor.api.interfaces;

import java.util.UUID;

public interface IBBeaconIdentity {

    String getIdentifier();

    void setIdentifier(String identifier);

    UUID getProximityUUID();

    void setProximityUUID(UUID proximityUUID);

    Integer getMajor();

    void setMajor(Integer major);

    Integer getMinor();

    void setMinor(Integer minor);

}
