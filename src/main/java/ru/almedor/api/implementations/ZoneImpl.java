/*
 * Tracks one zone's Inside, Outside or Unknown state from region updates sent by the injected
 * ranging manager, and passes state changes and errors on to its subscribed zone consumers. The
 * zone registers with the ranging manager in onCreate and unregisters in release. It only
 * subscribes to ranging while it has at least one consumer: the first subscribe starts monitoring
 * and the last unsubscribe stops it. The distance and RSSI summaries are worked out on demand from
 * the ranging manager's current beacons for this zone, keeping only the available ones.
 */
package ru.almedor.api.implementations;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.interfaces.Injectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBBeacon;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntZone;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListenerUtil;
import ru.almedor.api.util.MathUtil;

@Inject
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class ZoneImpl implements IntZone, IBRangingManager.Consumer, Injectable {

    private static final String TAG = "ZoneImpl";

    /**
     * The beacon list is copied, so later changes to the caller's list do not reach the zone;
     * every zone starts at priority 0 in the Unknown state.
     */
    ZoneImpl(String id, List<IntGeoBeacon> beacons) {
        this._identifier = id;
        this._beacons = new ArrayList<>(beacons);
        this._priority = 0;
        this._state = IBZone.State.Unknown;
    }

    @Override
    public void onCreate() {
        // Registering here is separate from ranging; actual updates are requested only in
        // startMonitoring.
        this._rangingManager.registerConsumer(this);
    }

    @Override
    public void onInject(Object provider) {

    }

    @Override
    public void subscribeConsumer(IBZone.Consumer consumer) {
        // Consumers are keyed by their id, so a second consumer with an equal id replaces the
        // first; monitoring starts when the map goes from empty to one entry.
        this._consumers.put(consumer.getConsumerId(), consumer);
        if (this._consumers.size() == 1)
            startMonitoring();
    }

    @Override
    public void unsubscribeConsumer(IBZone.Consumer consumer) {
        // Emptying the map stops monitoring, which also resets the state to Unknown.
        this._consumers.remove(consumer.getConsumerId());
        if (this._consumers.size() == 0)
            stopMonitoring();
    }

    /**
     * Volatile, so a flag written on one thread is seen by ranging callbacks running on another.
     */
    private volatile boolean _monitored = false;

    /**
     * A ConcurrentHashMap lets onError and runListener iterate while consumers subscribe or
     * unsubscribe, without a ConcurrentModificationException.
     */
    private Map<String, IBZone.Consumer> _consumers = new ConcurrentHashMap<>();
    private String _identifier;
    private int _priority;
    private volatile IBZone.State _state;

    @Inject
    private IBRangingManager _rangingManager;

    private List<IntGeoBeacon> _beacons;

    @Override
    public String getIdentifier() {
        return this._identifier;
    }

    @Override
    public IBZone.State getState() {
        return this._state;
    }

    @Override
    public void setPriority(int priority) {
        this._priority = priority;
    }

    @Override
    public int getPriority() {
        return this._priority;
    }

    @Override
    public float getMinDistance() {
        // Distances of available beacons are fed to a consumer that keeps the smallest; for
        // example, 3.2 and 1.5 give 1.5.
        List<IBBeacon> beacons = this._rangingManager.getCurrentBeacons(this);
        return FunctionalUtil.lambda(beacons, new FunctionalUtil.Filter<IBBeacon>() {
            @Override
            public boolean filter(IBBeacon element) {
                return element.isAvailable();
            }
        }, new FunctionalUtil.Mapper<IBBeacon, Float>() {
            @Override
            public Float map(IBBeacon from) {
                return from.getDistance();
            }
        }, new FunctionalUtil.Consumer<Float, Float>() {
            // Starting value, and also the result when no distance is fed in.
            float minDistance = 10000;

            @Override
            public void consume(Float element) {
                if (element < minDistance)
                    minDistance = element;
            }

            @Override
            public Float result() {
                return minDistance;
            }
        });
    }

    @Override
    public float getSumRssi() {
        final List<IBBeacon> beacons = this._rangingManager.getCurrentBeacons(this);
        // Sized from the unfiltered list, so the array can hold every beacon that passes the
        // availability filter.
        final int size = beacons.size();

        return FunctionalUtil.lambda(beacons, new FunctionalUtil.Filter<IBBeacon>() {
            @Override
            public boolean filter(IBBeacon element) {
                return element.isAvailable();
            }
        }, new FunctionalUtil.Mapper<IBBeacon, Float>() {
            @Override
            public Float map(IBBeacon from) {
                return from.getRssi();
            }
        }, new FunctionalUtil.Consumer<Float, Float>() {
            private float[] rssi_array = new float[size];
            private int count = 0;

            @Override
            public void consume(Float element) {
                this.rssi_array[count++] = element;
            }

            @Override
            public Float result() {
                // Only the first count slots are filled, so they are trimmed before summing; for
                // example, 3 beacons with 2 available give an array of 3 and a copy of length 2.
                return MathUtil.logarithmicSum(Arrays.copyOfRange(this.rssi_array, 0, this.count));
            }

        });

    }

    @Override
    public boolean isMonitored() {
        return this._monitored;
    }

    @Override
    public void startMonitoring() {
        this._rangingManager.subscribeConsumer(this);
        this._monitored = true;
    }

    @Override
    public void stopMonitoring() {
        this._rangingManager.unsubscribeConsumer(this);
        this._monitored = false;
        // Without ranging the zone learns nothing, so an earlier state would go stale.
        this._state = IBZone.State.Unknown;
    }

    @Override
    public String getConsumerId() {
        // The consumer id is the zone identifier, so the ranging manager keys this zone by its
        // identifier.
        return this._identifier;
    }

    @Override
    public List<IBBeaconIdentity> getBeacons() {
        // Each IntGeoBeacon is returned as itself, typed as an IBBeaconIdentity.
        return FunctionalUtil.lambda(this._beacons, new FunctionalUtil.Mapper<IntGeoBeacon, IBBeaconIdentity>() {
            @Override
            public IBBeaconIdentity map(IntGeoBeacon from) {
                return from;
            }
        });
    }

    @Override
    public List<IBBeaconIdentity> getRegions() {
        return null;
    }

    @Override
    public void onUpdateBeacons(List<IBBeacon> beacons) {

    }

    @Override
    public void onUpdateRegions(List<String> regions) {
        // The old ordinal is kept to detect a real change after the reassignment below.
        int oldState = _state.ordinal();

        // A null list means Unknown, a non-empty list means Inside, and an empty list means
        // Outside.
        _state = regions == null ? IBZone.State.Unknown : regions.size() > 0 ? IBZone.State.Inside : IBZone.State.Outside;

        // The state is updated even when the zone is not monitored, but consumers hear only about
        // real changes while monitored; for example, Outside followed by ["r"] becomes Inside and
        // notifies them.
        if (_state.ordinal() != oldState && _monitored) {
            Log.v(TAG, String.format("Zone '%s' state changed to %s",
                    this._identifier, this._state.toString()));
            runListener();
        }

    }

    @Override
    public void onError(IBError e) {
        // Each subscribed consumer gets the error under the "Error" name.
        for (IBZone.Consumer consumer : this._consumers.values())
            ListenerUtil.run(consumer, "Error", e);
    }

    private void runListener() {
        // Each consumer gets "ChangeState" with this zone and its new state, which matches
        // ZoneManagerImpl.onChangeState(zone, state).
        for (IBZone.Consumer consumer : this._consumers.values())
            ListenerUtil.run(consumer, "ChangeState", this, this._state);
    }


    @Override
    public void release() {
        // Undoes the registration made in onCreate.
        this._rangingManager.unregisterConsumer(this);
    }
}
