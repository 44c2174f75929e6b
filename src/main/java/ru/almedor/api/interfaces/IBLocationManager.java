/*
 * Singleton source of positions: consumers subscribe by id and receive each new IBLocation or an
 * IBError, and the last location can be read on demand.
 */
package ru.almedor.api.interfaces;

import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.exceptions.IBError;

@Singleton
public interface IBLocationManager {

    void subscribeConsumer(Consumer consumer);

    void unsubscribeConsumer(Consumer consumer);

    IBLocation getLastLocation();

    interface Consumer {

        String getConsumerId();

        void onNewLocation(IBLocation location);

        void onError(IBError error);

    }

}
