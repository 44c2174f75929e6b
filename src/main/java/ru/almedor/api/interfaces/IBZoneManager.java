/*
 * Singleton registry that looks zones up by identifier and reports the current zone or zones for
 * each consumer. A consumer lists the zone identifiers it cares about and picks a ZoneSortRule of
 * time, priority, distance or power. The single-zone and multi-zone sub-interfaces each add a
 * callback, one for a single current zone and the other for a list of them.
 */
package ru.almedor.api.interfaces;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.exceptions.IBError;

@Singleton
public interface IBZoneManager {

    void subscribeConsumer(Consumer consumer);

    void unsubscribeConsumer(Consumer consumer);

    IBZone getZone(String identifier);

    IBZone getCurrentZone(Consumer consumer);

    List<IBZone> getCurrentZones(Consumer consumer);

    List<IBZone> getAllZones();

    enum ZoneSortRule {
        Time,
        Priority,
        Distance,
        Power
    }

    interface Consumer {

        String getConsumerId();

        List<String> getZones();

        ZoneSortRule getZoneSortRule();

        void onError(IBError error);

    }

    interface SingleZoneMonitoringConsumer extends Consumer {

        void onCurrentZoneChange(IBZone newCurrentZone);

    }

    interface MultiZoneMonitoringConsumer extends Consumer {

        void onCurrentZonesChange(List<IBZone> newCurrentZones);

    }

}
