/*
 * Holds a fixed set of zones by identifier and tells subscribed consumers which of their zones the
 * device is currently inside, ordered by each consumer's sort rule. The manager subscribes itself
 * to a zone when the first consumer needing it arrives, and unsubscribes when the last one leaves.
 * Zone state changes arrive in onChangeState: Inside zones are appended to a stack in arrival
 * order, zones in any other state are removed, and then that zone's consumers are notified.
 * Current-zone lists are a reversed copy of the stack, latest first, optionally re-sorted by
 * priority, minimum distance or summed RSSI. One lock guards the subscriber maps and state
 * handling, and the stack has its own read-write lock.
 */
package ru.almedor.api.implementations;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.interfaces.IBZoneManager;
import ru.almedor.api.internal_interfaces.IntZone;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListenerUtil;
import ru.almedor.api.util.UnsupportedMethod;

class ZoneManagerImpl implements IBZoneManager, IBZone.Consumer {

    private static final String TAG = "ZoneManagerImpl";

    /**
     * Guarded by _lock, including during iteration in runErrorListener.
     */
    private Map<String, Consumer> _consumers = new HashMap<>();
    /**
     * Filled only in the constructor; a later zone with the same identifier replaces an earlier
     * one.
     */
    private Map<String, IBZone> _zones = new HashMap<>();
    /**
     * Ids this manager watches; onChangeState ignores zones not listed here.
     */
    private Set<String> _monitoringZones = new HashSet<>();

    /**
     * Zones currently Inside, with the oldest entry at the head and new ones appended at the tail.
     */
    private Stack<IBZone> _zoneStack = new Stack<>();
    /**
     * For each zone id, the consumers interested in it; its size decides when monitoring of that
     * zone starts and stops.
     */
    private Map<String, Set<Consumer>> _zoneConsumers = new HashMap<>();

    ZoneManagerImpl(List<IBZone> zones) {
        for (IBZone zone : zones)
            this._zones.put(zone.getIdentifier(), zone);
    }

    /**
     * Only contains, add, remove and read take the read-write lock; other LinkedList methods run
     * without it.
     */
    private class Stack<T> extends LinkedList<T> {

        ReadWriteLock _stackLock = new ReentrantReadWriteLock();

        @Override
        public boolean contains(Object object) {
            this._stackLock.readLock().lock();
            try {
                return super.contains(object);
            } finally {
                _stackLock.readLock().unlock();
            }
        }


        @Override
        public boolean add(T object) {
            this._stackLock.writeLock().lock();
            try {
                return super.add(object);
            } finally {
                _stackLock.writeLock().unlock();
            }
        }

        @Override
        public boolean remove(Object object) {
            this._stackLock.writeLock().lock();
            try {
                return super.remove(object);
            } finally {
                _stackLock.writeLock().unlock();
            }
        }

        public List<T> read() {
            this._stackLock.readLock().lock();
            try {
                // Copied under the read lock, then reversed so the most recent entry comes first;
                // A added before B reads as [B, A].
                List<T> out = new ArrayList<>(this);
                Collections.reverse(out);
                return out;

            } finally {
                _stackLock.readLock().unlock();
            }
        }
    }

    //проверка, слушатель правильно настроен
    private boolean checkConsumer(Consumer consumer) {
        // Each listed id must name an existing zone. For the Power rule, the zone's runtime class
        // must expose a public getSumRssi not marked UnsupportedMethod; for the Distance rule, the
        // same applies to getMinDistance. Time and Priority need only existence, and an empty zone
        // list passes.
        Method method;
        //проверяем, все ли зоны существуют и поддерживают либо мощность сигнала,
        // либо расстояние
        for (String id : consumer.getZones()) {
            Object zone = this._zones.get(id);

            if (zone == null)
                //несуществующая зона
                return false;

            if (consumer.getZoneSortRule() == ZoneSortRule.Power) {
                try {
                    // getMethod finds public methods, inherited ones included, and throws
                    // NoSuchMethodException when there is none.
                    method = zone.getClass().getMethod("getSumRssi");
                    //noinspection ConstantConditions
                    if (method == null || method.isAnnotationPresent(UnsupportedMethod.class))
                        return false;

                } catch (NoSuchMethodException e) {
                    return false;
                }
            } else if (consumer.getZoneSortRule() == ZoneSortRule.Distance) {
                try {
                    method = zone.getClass().getMethod("getMinDistance");
                    //noinspection ConstantConditions
                    if (method == null || method.isAnnotationPresent(UnsupportedMethod.class))
                        return false;

                } catch (NoSuchMethodException e) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void subscribeConsumer(Consumer consumer) {

        // Validation runs before locking and before any map changes, so a rejected consumer gets
        // one Error callback and is not registered anywhere.
        if (!checkConsumer(consumer)) {
            ListenerUtil.run(consumer, "Error", new IBError(
                    IBError.Error.UnsupportedConfiguration,
                    "Cannot subscribe consumer: some zones do not exist or have " +
                            "unsupported configuration."));
            return;
        }

        this._lock.lock();
        try {
            this._consumers.put(consumer.getConsumerId(), consumer);

            //подписываем listener на зоны
            for (final String id : consumer.getZones()) {
                Set<Consumer> consumers = this._zoneConsumers.get(id);
                if (consumers == null) {
                    consumers = new HashSet<>();
                    this._zoneConsumers.put(id, consumers);
                }
                consumers.add(consumer);
                // A size of one means this is the zone's first consumer, so the manager subscribes
                // to the zone only once; re-adding the same consumer leaves the HashSet size
                // unchanged.
                if (consumers.size() == 1) {
                    startZoneMonitoring(id);
                }
            }
        } finally {
            this._lock.unlock();
        }
    }

    @Override
    public void unsubscribeConsumer(Consumer consumer) {
        this._lock.lock();
        try {
            this._consumers.remove(consumer.getConsumerId());
            //отписываем listener от зон
            for (String id : consumer.getZones()) {
                Set<Consumer> consumers = this._zoneConsumers.get(id);
                // An id with no consumer set ends the whole method, skipping the remaining ids;
                // the finally block still releases the lock.
                if (consumers == null)
                    return;
                consumers.remove(consumer);
                // The last consumer of this zone has left, so the manager stops watching it.
                if (consumers.size() == 0) {
                    stopZoneMonitoring(id);
                }
            }
        } finally {
            this._lock.unlock();
        }
    }



    /**
     * This varargs overload calls the zone's startMonitoring directly instead of subscribing the
     * manager; a call with one String resolves to the non-varargs overload below.
     */
    public void startZoneMonitoring(String... ids) {
        for (String id : ids) {
            Log.v(TAG, "Starting monitoring for zone: " + id);
            IntZone zone = (IntZone) getZone(id);
            if (zone != null)
                zone.startMonitoring();
            // The id is recorded even when no zone has that identifier.
            this._monitoringZones.add(id);
        }
    }

    public void stopZoneMonitoring(String... ids) {
        for (String id : ids) {
            Log.v(TAG, "Stopping monitoring for zone: " + id);
            IntZone zone = (IntZone) getZone(id);
            if (zone != null)
                zone.stopMonitoring();
            this._monitoringZones.remove(id);
        }
    }

    public void startZoneMonitoring(String id) {
        Log.v(TAG, "Starting monitoring for zone: " + id);
        IntZone zone = (IntZone) getZone(id);
        if (zone != null)
            zone.subscribeConsumer(this);
        // Added before onChangeState runs, because onChangeState ignores ids that are not in this
        // set.
        this._monitoringZones.add(id);
        // A zone that is Inside already makes no transition that would tell this manager.
        if (zone != null)
            onChangeState(zone, zone.getState());

    }

    public void stopZoneMonitoring(String id) {
        Log.v(TAG, "Stopping monitoring for zone: " + id);
        IntZone zone = (IntZone) getZone(id);
        if (zone != null)
            zone.unsubscribeConsumer(this);
        this._monitoringZones.remove(id);
        // No state change reaches this manager any more, so the zone cannot stay current.
        this._zoneStack.remove(zone);
    }

    @Override
    public IBZone getZone(String id) {
        return this._zones.get(id);
    }

    @Override
    public IBZone getCurrentZone(Consumer consumer) {
        List<IBZone> zones = getCurrentZones(consumer);
        // The first entry of the sorted, filtered list, or null when the consumer is in none of
        // its zones.
        return zones != null && !zones.isEmpty() ? zones.get(0) : null;
    }


    /**
     * Time returns the reversed stack as it is, and the other rules sort a copy of it; a rule
     * outside these four yields null.
     */
    public List<IBZone> getCurrentZones(IBZoneManager.ZoneSortRule zoneSortRule) {
        switch (zoneSortRule) {
            case Time:
                return this._zoneStack.read();

            case Priority:
                return getCurrentZones(new Comparator<IBZone>() {
                    @Override
                    public int compare(IBZone op1, IBZone op2) {
                        // Higher priority sorts first: priorities 5 and 2 give 2 - 5 = -3, so the
                        // zone with 5 leads.
                        return op2.getPriority() - op1.getPriority();
                    }
                });

            case Distance:
                return getCurrentZones(new Comparator<IBZone>() {
                    @Override
                    public int compare(IBZone op1, IBZone op2) {
                        // Nearest first.
                        return Float.compare(((IntZone) op1).getMinDistance(),
                                ((IntZone) op2).getMinDistance());
                    }
                });

            case Power:
                return getCurrentZones(new Comparator<IBZone>() {
                    @Override
                    public int compare(IBZone op1, IBZone op2) {
                        // Strongest summed RSSI first.
                        return Float.compare(((IntZone) op2).getSumRssi(),
                                ((IntZone) op1).getSumRssi());
                    }
                });
        }

        return null;

    }

    @Override
    public List<IBZone> getCurrentZones(final Consumer consumer) {
        // The sorted list is narrowed to the zones the consumer listed, and the mapper returns
        // each zone unchanged.
        List<IBZone> zones = getCurrentZones(consumer.getZoneSortRule());
        if (zones == null)
            return null;
        return FunctionalUtil.lambda(zones, new FunctionalUtil.Filter<IBZone>() {
            @Override
            public boolean filter(IBZone element) {
                return consumer.getZones().contains(element.getIdentifier());
            }
        }, new FunctionalUtil.Mapper<IBZone, IBZone>() {
            @Override
            public IBZone map(IBZone from) {
                return from;
            }
        });
    }

    @Override
    public List<IBZone> getAllZones() {
        return new ArrayList<>(_zones.values());
    }


    public List<IBZone> getCurrentZones(Comparator<IBZone> comparator) {
        // read returns a fresh copy, so sorting never reorders the stack itself.
        List<IBZone> zones = this._zoneStack.read();
        Collections.sort(zones, comparator);
        return zones;
    }

    /**
     * Reentrant, because subscribeConsumer holds it while startZoneMonitoring calls onChangeState,
     * which locks again on the same thread.
     */
    Lock _lock = new ReentrantLock();

    private void runListener(String id) {
        // Only consumers of the changed zone are told; a consumer that is both single-zone and
        // multi-zone gets both callbacks.
        Set<Consumer> consumers = this._zoneConsumers.get(id);
        if (consumers == null)
            return;
        for (Consumer consumer : consumers) {
            if (consumer instanceof SingleZoneMonitoringConsumer)
                ListenerUtil.run(consumer, "CurrentZoneChange", this.getCurrentZone(consumer));
            if (consumer instanceof MultiZoneMonitoringConsumer)
                ListenerUtil.run(consumer, "CurrentZonesChange", this.getCurrentZones(consumer));
        }

    }

    private void runErrorListener(IBError error) {
        this._lock.lock();
        try {
            for (Consumer consumer : this._consumers.values())
                ListenerUtil.run(consumer, "Error", error);

        } finally {
            this._lock.unlock();
        }
    }

    @Override
    public void onChangeState(IBZone zone, IBZone.State state) {
        this._lock.lock();

        try {
            // Late updates from zones no longer watched are dropped here.
            if (!this._monitoringZones.contains(zone.getIdentifier()))
                return;

            // A zone is added once while Inside, and is removed on any other state, Unknown
            // included; listeners run only when the stack actually changes, so a repeated Inside
            // is ignored.
            if (state == IBZone.State.Inside) {
                if (!this._zoneStack.contains(zone)) {
                    this._zoneStack.add(zone);
                    runListener(zone.getIdentifier());
                }
            } else {
                if (this._zoneStack.contains(zone)) {
                    this._zoneStack.remove(zone);
                    runListener(zone.getIdentifier());
                }
            }

        } finally {
            this._lock.unlock();
        }
    }

    @Override
    public String getConsumerId() {
        // Every zone keys this manager under the TAG string in its consumer map.
        return TAG;
    }

    @Override
    public void onError(IBError error) {
        // A zone's error goes to every consumer, not only to those watching that zone.
        runErrorListener(error);
    }

    /**
     * Releases every zone, unregistering each one from the ranging manager.
     */
    private void release() {

        for (IBZone zone : _zones.values()) {

            ((IntZone) zone).release();
        }
    }
}
