/*
 * Named zone with an Inside, Outside or Unknown state and an integer priority; subscribed
 * consumers are called back with the zone and its state, or with an error.
 */
package ru.almedor.api.interfaces;

import ru.almedor.api.exceptions.IBError;

public interface IBZone {

    void subscribeConsumer(Consumer consumer);

    void unsubscribeConsumer(Consumer consumer);

    String getIdentifier();

    State getState();

    void setPriority(int priority);

    int getPriority();

    enum State {
        Inside,
        Outside,
        Unknown
    }

    interface Consumer {

        String getConsumerId();

        void onChangeState(IBZone zone, State state);

        void onError(IBError error);

    }

}
