/*
 * Singleton ranging service. Each consumer has an id, names the beacon identities and regions it
 * wants, and receives beacon lists, region identifiers and errors through callbacks. The manager
 * also answers per-consumer queries for current beacons and regions. Register and subscribe are
 * declared as separate pairs of calls, and createIdentity yields an identity to fill in.
 */
package ru.almedor.api.interfaces;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.exceptions.IBError;

@Singleton
public interface IBRangingManager {

    void registerConsumer(Consumer consumer);

    void unregisterConsumer(Consumer consumer);

    void subscribeConsumer(Consumer consumer);

    void unsubscribeConsumer(Consumer consumer);

    List<IBBeacon> getCurrentBeacons(Consumer consumer);

    List<String> getCurrentRegions(Consumer consumer);

    List<String> getAllRegions(Consumer consumer);

    IBBeaconIdentity createIdentity();

    interface Consumer {

        String getConsumerId();

        List<IBBeaconIdentity> getBeacons();

        List<IBBeaconIdentity> getRegions();

        void onUpdateBeacons(List<IBBeacon> beacons);

        void onUpdateRegions(List<String> regions);

        void onError(IBError error);

    }

}
