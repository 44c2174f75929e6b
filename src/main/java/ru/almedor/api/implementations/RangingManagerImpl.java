/*
 * Routes ranging results from a hardware abstraction layer to registered consumers and keeps
 * per-consumer beacon indexes and region state. Registering a consumer stores its beacons in a
 * proximityUUID → major → minor index and stores its custom regions by identifier. The first
 * registration initialises the HAL. Subscribing turns that index into HAL regions and starts the
 * HAL if it is not running; unsubscribing removes the regions and stops the HAL once no consumer
 * is active. Unregistering the last consumer releases the HAL and injects a new one. HAL callbacks
 * update shared beacon state under one read/write lock and notify active consumers through
 * ListenerUtil with the events "UpdateBeacons", "UpdateRegions" and "Error".
 */
package ru.almedor.api.implementations;

import android.util.Log;
import android.util.SparseArray;

import com.midania.lightdi.LightDI;
import com.midania.lightdi.annotations.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBBeacon;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.IntHardwareAbstractionLayer;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntBeaconIdentityFactory;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListenerUtil;

@Inject
class RangingManagerImpl implements IBRangingManager, IntHardwareAbstractionLayer.Listener
{
    private static final String TAG = "RangingManagerImplNew";

    /**
     * Not final: unregisterConsumer replaces this instance with a new one after releasing the old
     * one.
     */
    @Inject
    private IntHardwareAbstractionLayer _hal;

    @Inject
    private IntBeaconFactory _beaconFactory;

    @Inject
    private IntBeaconIdentityFactory _identityFactory;

    /**
     * Holds every registered consumer by getConsumerId(). Presence here is the test for
     * "registered" in every public method.
     */
    private Map<String, Consumer> _consumers = new HashMap<String, Consumer>();
    /**
     * Holds the ids of subscribed consumers, a subset of _consumers. Beacon, region and error
     * callbacks go only to these.
     */
    private Set<String> _activeConsumers = new HashSet<String>();

    /**
     * Holds each consumer's beacons, built at registration. getCurrentBeacons filters this set by
     * availability.
     */
    private Map<String, Set<IntGeoBeacon>> _consumerBeacons = new HashMap<String, Set<IntGeoBeacon>>();
    /**
     * Names of the generated HAL regions for each consumer. Filled by createRegionsForConsumer and
     * emptied by removeRegionsForConsumer.
     */
    private Map<String, List<String>> _consumerRegions = new HashMap<String, List<String>>();
    /**
     * Beacon index proximityUUID → major → minor → beacons. A list holds more than one entry when
     * several beacons share the same triple. isBeaconBelongsToConsumer reads it to route ranged
     * beacons.
     */
    private Map<String, Map<UUID, Map<Integer, Map<Integer, List<IntGeoBeacon>>>>> _consumerProximityUUIDs = new HashMap<String, Map<UUID, Map<Integer, Map<Integer, List<IntGeoBeacon>>>>>();
    /**
     * Maps each generated region name to the beacons it covers. It exists only between a subscribe
     * and the next unsubscribe.
     */
    private Map<String, Map<String, List<IntGeoBeacon>>> _consumerRegionBeacons = new HashMap<String, Map<String, List<IntGeoBeacon>>>();
    /**
     * Regions of each consumer that the HAL last reported as entered (state true). onStateUpdated
     * maintains it.
     */
    private Map<String, Set<String>> _consumerInnerRegions = new HashMap<String, Set<String>>();

    // Custom regions of each consumer, keyed by region identifier
    private Map<String, Map<String, IBBeaconIdentity>> _consumerCustomRegions = new HashMap<String, Map<String, IBBeaconIdentity>>();

    /**
     * All consumers' beacons, keyed by hashCode(). onBeaconsRange looks up HAL beacons here by
     * their own hashCode, so a match needs both hash codes to be equal.
     */
    private SparseArray<IntGeoBeacon> _allBeacons = new SparseArray<IntGeoBeacon>();

    /**
     * The write lock guards every structural change and the HAL calls; the read lock guards
     * queries and listener dispatch.
     */
    private ReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Set only after _hal.init() succeeds, and reset whenever the HAL is replaced.
     */
    private boolean halInitialized = false;

    // ================================================================================================================
    // Helpers
    // ================================================================================================================

    private List<IntGeoBeacon> processConsumerBeacons(List<IBBeaconIdentity> beaconIdentities)
    {
        // A null list gives an empty result, so a consumer without beacons still registers.
        List<IntGeoBeacon> result = new ArrayList<IntGeoBeacon>();
        if (beaconIdentities == null)
            return result;

        for (IBBeaconIdentity identity : beaconIdentities)
        {
            // Identities that are already geo beacons are reused as they are; any other identity
            // is wrapped by the factory.
            if (identity instanceof IntGeoBeacon)
                result.add((IntGeoBeacon) identity);
            else
                result.add(_beaconFactory.build(identity));
        }
        return result;
    }

    @Override
    public IBBeaconIdentity createIdentity()
    {
        // Returns an empty identity for callers to fill in; the private overload below sets its
        // fields.
        return _identityFactory.build();
    }

    // ================================================================================================================
    // IBRangingManager implementation
    // ================================================================================================================

    @Override
    public void registerConsumer(Consumer consumer)
    {
        // The write lock is held across HAL initialisation as well, so two first registrations
        // cannot both call init.
        _lock.writeLock().lock();
        try
        {
            // Init HAL in first consumer registration
            if (!halInitialized)
            {
                try
                {
                    // On failure the consumer only gets onError and is not stored. halInitialized
                    // stays false, so the next registration tries init again.
                    _hal.init();
                }
                catch (IBError e)
                {
                    consumer.onError(e);
                    return;
                }

                halInitialized = true;
            }

            String consumerId = consumer.getConsumerId();

            // A second registration with the same id changes nothing. The first consumer's beacons
            // and regions stay.
            // Prevent registering with same id
            if (_consumers.get(consumerId) != null)
                return;
            // All per-consumer containers are created empty right away, so later lookups by this
            // id are non-null even with no beacons or regions.
            _consumers.put(consumerId, consumer);

            Map<UUID, Map<Integer, Map<Integer, List<IntGeoBeacon>>>> proximityUUIDs =
                    new HashMap<UUID, Map<Integer, Map<Integer, List<IntGeoBeacon>>>>();
            _consumerProximityUUIDs.put(consumerId, proximityUUIDs);
            _consumerBeacons.put(consumerId, new HashSet<IntGeoBeacon>());
            _consumerRegions.put(consumerId, new ArrayList<String>());
            _consumerInnerRegions.put(consumerId, new HashSet<String>());
            Map<String, IBBeaconIdentity> customRegions = new HashMap<String, IBBeaconIdentity>();
            _consumerCustomRegions.put(consumerId, customRegions);

            List<IBBeaconIdentity> customRegionsCollection = consumer.getRegions();
            if (customRegionsCollection != null)
            {
                // Custom regions are keyed by identifier. Two regions with the same identifier
                // leave only the later one.
                for (IBBeaconIdentity identity : customRegionsCollection)
                    customRegions.put(identity.getIdentifier(), identity);
            }

            List<IntGeoBeacon> beacons = processConsumerBeacons(consumer.getBeacons());
            for (IntGeoBeacon beacon : beacons)
            {
                // SparseArray append adds a new key and replaces the value of an existing key, so
                // beacons with equal hash codes keep one entry here, the last one.
                _allBeacons.append(beacon.hashCode(), beacon);
                _consumerBeacons.get(consumerId).add(beacon);

                UUID proximityUUID = beacon.getProximityUUID();
                Integer major = beacon.getMajor();
                Integer minor = beacon.getMinor();

                // The three index levels are created lazily. Example: beacons (U1,1,1) and
                // (U1,1,2) share the U1 and major-1 maps and get separate minor lists.
                Map<Integer, Map<Integer, List<IntGeoBeacon>>> proximityUUIDMajorIndexedBeacon = proximityUUIDs.get(proximityUUID);
                if (proximityUUIDMajorIndexedBeacon == null)
                {
                    proximityUUIDMajorIndexedBeacon = new HashMap<Integer, Map<Integer, List<IntGeoBeacon>>>();
                    proximityUUIDs.put(proximityUUID, proximityUUIDMajorIndexedBeacon);
                }

                Map<Integer, List<IntGeoBeacon>> minorIndexedBeacons = proximityUUIDMajorIndexedBeacon.get(major);
                if (minorIndexedBeacons == null)
                {
                    minorIndexedBeacons = new HashMap<Integer, List<IntGeoBeacon>>();
                    proximityUUIDMajorIndexedBeacon.put(major, minorIndexedBeacons);
                }

                List<IntGeoBeacon> beaconList = minorIndexedBeacons.get(minor);
                if (beaconList == null)
                {
                    beaconList = new ArrayList<IntGeoBeacon>();
                    minorIndexedBeacons.put(minor, beaconList);
                }

                // Appended rather than replaced, so duplicate triples stay together in one list.
                beaconList.add(beacon);
            }
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    @Override
    public void unregisterConsumer(Consumer consumer)
    {
        _lock.writeLock().lock();
        try
        {
            String consumerId = consumer.getConsumerId();

            if (_consumers.get(consumerId) == null)
                return;

            // Runs while the consumer's maps still exist, because removeRegionsForConsumer reads
            // them. The nested write-lock acquisition works because ReentrantReadWriteLock is
            // reentrant.
            unsubscribeConsumer(consumer);

            _consumers.remove(consumerId);
            _consumerProximityUUIDs.remove(consumerId);
            _consumerBeacons.remove(consumerId);
            _consumerRegions.remove(consumerId);
            _consumerRegionBeacons.remove(consumerId);
            _consumerInnerRegions.remove(consumerId);
            _consumerCustomRegions.remove(consumerId);

            // Release HAL once the last consumer is unregistered
            if (_consumers.size() == 0)
            {
                // Runs only when the last registered consumer leaves. Registered but unsubscribed
                // consumers keep the HAL alive.
                _hal.release();
                // A released HAL is done with for good, so the next registration gets a new one.
                _hal = LightDI.injector().createInstance(IntHardwareAbstractionLayer.class);
                halInitialized = false;
            }
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    private IBBeaconIdentity createIdentity(String identifier, UUID proximityUUID, Integer major, Integer minor)
    {
        // A null major, or a null major and minor, gives a region covering the whole major or the
        // whole proximityUUID, as createRegionsForConsumer uses them.
        IBBeaconIdentity identity = createIdentity();
        identity.setIdentifier(identifier);
        identity.setProximityUUID(proximityUUID);
        identity.setMajor(major);
        identity.setMinor(minor);
        return identity;
    }

    /**
     * Creates one HAL region per proximityUUID, at the narrowest level that covers all of its
     * beacons. Region names are consumerId plus a counter. For consumer "s" with (U1,1,1),
     * (U1,1,2), (U2,5,7), (U3,1,1) and (U3,2,1), that gives a U1/major 1 region, an exact U2/5/7
     * region and a U3-only region, named s_0 to s_2 in map iteration order. Returns false when the
     * consumer's maps are absent or the index is inconsistent.
     */
    private boolean createRegionsForConsumer(Consumer consumer)
    {
        String consumerId = consumer.getConsumerId();

        Map<UUID, Map<Integer, Map<Integer, List<IntGeoBeacon>>>> proximityUUIDs = _consumerProximityUUIDs.get(consumerId);
        List<String> regions = _consumerRegions.get(consumerId);
        if (proximityUUIDs == null || regions == null)
            return false;

        Map<String, List<IntGeoBeacon>> regionBeacons = new HashMap<String, List<IntGeoBeacon>>();
        // Replaced on each subscription, so region-to-beacon lists reflect the current index.
        _consumerRegionBeacons.put(consumerId, regionBeacons);

        // Starts from 0 on every subscription. Names repeat after an unsubscribe, because
        // removeRegionsForConsumer clears the list. The underscore keeps the names of two
        // consumers apart, e.g. "a1" with 0 and "a" with 10.
        int id = 0;

        for (UUID proximityUUID : proximityUUIDs.keySet())
        {
            Map<Integer, Map<Integer, List<IntGeoBeacon>>> majors = proximityUUIDs.get(proximityUUID);

            // In case of different majors for one proximityUUID we should use a region covering the whole proximityUUID
            if (majors.size() > 1)
            {
                // Create region
                String regionName = String.format("%s_%d", consumerId, id++);
                Log.i(TAG, String.format("Adding region '%s' for proximityUUID '%s'", regionName, proximityUUID.toString()));
                _hal.addRegion(createIdentity(regionName, proximityUUID, null, null));
                regions.add(regionName);

                // Now use this region for beacons processing
                List<IntGeoBeacon> beacons = new ArrayList<IntGeoBeacon>();
                try
                {
                    // A UUID-wide region collects every beacon under every major and minor of that
                    // UUID.
                    for (Integer major : proximityUUIDs.get(proximityUUID).keySet())
                        for (Integer minor : proximityUUIDs.get(proximityUUID).get(major).keySet())
                            beacons.addAll(proximityUUIDs.get(proximityUUID).get(major).get(minor));
                    regionBeacons.put(regionName, beacons);
                }
                catch (NullPointerException e)
                {
                    Log.e(TAG, "Incorrect _consumerProximityUUIDs structure caused null pointer exception: ", e);
                    // On this path, regions already added to the HAL and their names in regions
                    // stay in place. subscribeConsumer then returns without marking the consumer
                    // active.
                    return false;
                }
            }
            else
            {
                // majors has exactly one key here, so index 0 picks it. An empty majors map cannot
                // come from registerConsumer, which creates levels only when adding a beacon.
                Integer major = new ArrayList<Integer>(majors.keySet()).get(0);
                Map<Integer, List<IntGeoBeacon>> minors = majors.get(major);

                // In case of different minors for one major for one proximity uuid we should use major-specific region
                if (minors.size() > 1)
                {
                    // Create region
                    String regionName = String.format("%s_%d", consumerId, id++);
                    Log.i(TAG, String.format("Adding region '%s' for proximityUUID '%s', major %d", regionName, proximityUUID.toString(), major));
                    _hal.addRegion(createIdentity(regionName, proximityUUID, major, null));
                    regions.add(regionName);

                    // Now use this region for beacons processing
                    List<IntGeoBeacon> beacons = new ArrayList<IntGeoBeacon>();
                    try
                    {
                        for (Integer minor : proximityUUIDs.get(proximityUUID).get(major).keySet())
                            beacons.addAll(proximityUUIDs.get(proximityUUID).get(major).get(minor));
                        regionBeacons.put(regionName, beacons);
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(TAG, "Incorrect _consumerProximityUUIDs structure caused null pointer exception: ", e);
                        return false;
                    }
                }
                else
                {
                    // Only reached with a single minor, so the region matches one exact triple.
                    Integer minor = new ArrayList<Integer>(minors.keySet()).get(0);

                    // Create region
                    String regionName = String.format("%s_%d", consumerId, id++);
                    Log.i(TAG, String.format("Adding region '%s' for proximityUUID '%s', major %d, minor %d", regionName, proximityUUID.toString(), major, minor));
                    _hal.addRegion(createIdentity(regionName, proximityUUID, major, minor));
                    regions.add(regionName);

                    // Now use this region for beacons processing
                    List<IntGeoBeacon> beacons = new ArrayList<IntGeoBeacon>();
                    try
                    {
                        beacons.addAll(proximityUUIDs.get(proximityUUID).get(major).get(minor));
                        regionBeacons.put(regionName, beacons);
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(TAG, "Incorrect _consumerProximityUUIDs structure caused null pointer exception: ", e);
                        return false;
                    }
                }
            }
        }

        // Add custom regions
        for (IBBeaconIdentity identity : _consumerCustomRegions.get(consumerId).values())
            _hal.addRegion(identity);

        return true;
    }

    private void removeRegionsForConsumer(Consumer consumer)
    {
        String consumerId = consumer.getConsumerId();

        // Assumes the consumer is registered. unsubscribeConsumer checks this before calling,
        // otherwise regions would be null here.
        List<String> regions = _consumerRegions.get(consumerId);
        for (String region : regions)
            _hal.removeRegion(region);
        regions.clear();
        // The HAL forgets the removed regions, so none of them stays current.
        _consumerInnerRegions.get(consumerId).clear();

        Map<String, List<IntGeoBeacon>> regionBeacons = _consumerRegionBeacons.get(consumerId);
        if (regionBeacons != null)
            regionBeacons.clear();
        // Removed after clearing; createRegionsForConsumer puts a new map on the next subscribe.
        _consumerRegionBeacons.remove(consumerId);

        // Remove custom regions
        Map<String, IBBeaconIdentity> customRegions = _consumerCustomRegions.get(consumerId);
        if (customRegions != null)
            for (String s : customRegions.keySet())
                _hal.removeRegion(s);
    }

    @Override
    public void subscribeConsumer(Consumer consumer)
    {
        _lock.writeLock().lock();
        try
        {
            String consumerId = consumer.getConsumerId();

            // Prevent not existing consumer subscribe
            if (_consumers.get(consumerId) == null)
                return;

            // Prevent double subscription
            if (_activeConsumers.contains(consumerId))
                return;

            // Create regions for consumer
            if (!createRegionsForConsumer(consumer))
                return;

            _activeConsumers.add(consumerId);

            // Only the first active consumer starts the HAL. The listener is set before start so
            // that early callbacks reach this object.
            if (!_hal.isStarted())
            {
                _hal.setListener(this);
                _hal.start();
            }
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    private void release()
    {
        _hal.release();
    }

    @Override
    public void unsubscribeConsumer(Consumer consumer)
    {
        _lock.writeLock().lock();
        try
        {
            String consumerId = consumer.getConsumerId();

            // Prevent not existing consumer unsubscribe
            if (_consumers.get(consumerId) == null)
                return;

            // Prevent not active consumer unsubscribe
            if (!_activeConsumers.contains(consumerId))
                return;

            removeRegionsForConsumer(consumer);
            _activeConsumers.remove(consumerId);

            // The HAL is stopped and detached only when no subscribed consumer remains. Registered
            // but inactive consumers do not keep it running.
            if (_activeConsumers.isEmpty())
            {
                _hal.stop();
                _hal.setListener(null);
            }
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    @Override
    public List<IBBeacon> getCurrentBeacons(Consumer consumer)
    {
        _lock.readLock().lock();
        try
        {
            // Keeps only beacons whose isAvailable() is true. The mapper passes each beacon
            // through unchanged as IBBeacon.
            List<IBBeacon> result = FunctionalUtil.lambda(_consumerBeacons.get(consumer.getConsumerId()), new FunctionalUtil.Filter<IntGeoBeacon>()
            {
                @Override
                public boolean filter(IntGeoBeacon obj)
                {
                    return obj.isAvailable();
                }
            }, new FunctionalUtil.Mapper<IntGeoBeacon, IBBeacon>()
            {
                @Override
                public IBBeacon map(IntGeoBeacon obj)
                {
                    return obj;
                }
            });
            // Copied into a new list so callers do not hold the utility's result.
            return result == null ? null : new ArrayList<IBBeacon>(result);
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getCurrentRegions(Consumer consumer)
    {
        _lock.readLock().lock();
        try
        {
            // Unregistered consumers get null and registered ones a copy. The set is cleared on
            // unsubscribe, so it is empty then.
            Set<String> regions = _consumerInnerRegions.get(consumer.getConsumerId());
            return regions == null ? null : new ArrayList<String>(regions);
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getAllRegions(Consumer consumer)
    {
        _lock.readLock().lock();
        try
        {
            List<String> regions = _consumerRegions.get(consumer.getConsumerId());
            if (regions == null)
                return null;
            // Generated region names come first, then custom region identifiers.
            List<String> result = new ArrayList<String>(regions);
            Map<String, IBBeaconIdentity> customRegions = _consumerCustomRegions.get(consumer.getConsumerId());
            if (customRegions != null)
                result.addAll(customRegions.keySet());
            return result;
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }

    @Override
    public void onBeaconsRange(List<IntHalBeacon> beacons, String region)
    {
        // Not used
    }

    @Override
    public void onBeaconsRange(Collection<IntHalBeacon> beacons)
    {
        _lock.writeLock().lock();
        // Filled under the write lock and read under the read lock, so it carries the batch across
        // the gap between the two locks.
        List<IntGeoBeacon> processedBeacons = new ArrayList<IntGeoBeacon>();

        try
        {
            // Starts as a copy of every known beacon; each beacon seen in this batch is removed,
            // so what remains was not reported.
            SparseArray<IntGeoBeacon> lostBeacons = _allBeacons.clone();

            for (IntHalBeacon beacon : beacons)
            {
                int id = beacon.hashCode();
                IntGeoBeacon geoBeacon = _allBeacons.get(id);
                lostBeacons.remove(id);
                if (geoBeacon == null)
                    geoBeacon = _beaconFactory.build(beacon);
                geoBeacon.update(beacon.isAvailable(), beacon.getRssi(), beacon.getDistance());

                processedBeacons.add(geoBeacon);
            }

            for (int i = 0; i < lostBeacons.size(); i++)
                lostBeacons.valueAt(i).discard();
        }
        finally
        {
            _lock.writeLock().unlock();
        }

        // Taken after the write lock is released, so consumers may change between the two phases.
        // Listeners run with only shared access held.
        _lock.readLock().lock();
        try
        {
            // Process consumers
            for (String consumerId : _activeConsumers)
            {
                Consumer consumer = _consumers.get(consumerId);
                List<IBBeacon> consumerBeacons = new ArrayList<IBBeacon>();
                // A beacon is sent to every active consumer it belongs to, so two consumers
                // sharing a triple both receive it.
                for (IntGeoBeacon beacon : processedBeacons)
                    if (isBeaconBelongsToConsumer(beacon, consumer))
                        consumerBeacons.add(beacon);

                // Each active consumer receives its own, possibly empty, list for every batch.
                ListenerUtil.run(consumer, "UpdateBeacons", consumerBeacons);
            }
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }

    private boolean isBeaconBelongsToConsumer(IntGeoBeacon beacon, Consumer consumer)
    {
        boolean result;

        try
        {
            // A missing level anywhere in the chain throws NullPointerException, which is ignored,
            // and control falls through to the custom region check.
            result = !_consumerProximityUUIDs.get(consumer.getConsumerId()).get(beacon.getProximityUUID()).get(beacon.getMajor()).get(beacon.getMinor()).isEmpty();
            if (result)
                return true;
        }
        catch (NullPointerException e)
        {/*Ignored*/}

        try
        {
            // Reads the consumer's live getRegions(), not the copy stored at registration. A null
            // list ends in the catch below and returns false.
            List<IBBeaconIdentity> customRegions = consumer.getRegions();
            for (IBBeaconIdentity identity : customRegions)
                if (beacon.equals(identity))
                    return true;
            return false;
        }
        catch (NullPointerException e)
        {
            return false;
        }

    }

    private String findConsumerIdForRegion(String region)
    {
        // Searches only active consumers and returns the first that owns the name. Region names
        // include the consumer id, so generated names do not collide between consumers.
        for (String consumerId : _activeConsumers)
        {
            List<String> regions = _consumerRegions.get(consumerId);
            Map<String, IBBeaconIdentity> customRegions = _consumerCustomRegions.get(consumerId);
            if (regions != null && regions.contains(region))
                return consumerId;
            else if (customRegions != null && customRegions.keySet().contains(region))
                return consumerId;
        }
        return null;
    }

    @Override
    public synchronized void onStateUpdated(boolean state, String region)
    {
        _lock.writeLock().lock();
        try
        {

            Log.v(TAG, "Region " + region + " changed state to " + state);

            // Regions of unsubscribed consumers match nothing here, so late HAL events for them
            // are dropped.
            String consumerId = findConsumerIdForRegion(region);

            // Ranging manager can have no active consumers
            if (consumerId == null)
                // We are not interested in this region
                return;

            Set<String> innerRegions = _consumerInnerRegions.get(consumerId);
            if (innerRegions == null)
                return;

            if (state)
            {
                innerRegions.add(region);
            }
            else
            {
                innerRegions.remove(region);

                Map<String, List<IntGeoBeacon>> consumerBeacons = _consumerRegionBeacons.get(consumerId);
                // A consumer without a region-beacons map is not notified on exit; otherwise both
                // entry and exit lead to the notification below.
                if (consumerBeacons == null)
                    return;
            }

            Consumer consumer = _consumers.get(consumerId);
            if (consumer != null)
                ListenerUtil.run(consumer, "UpdateRegions", getCurrentRegions(consumer));
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    @Override
    public void onError(IBError error)
    {
        // HAL errors are broadcast to active consumers only; registered but inactive consumers
        // receive none.
        _lock.readLock().lock();
        try
        {
            for (String consumerId : _activeConsumers)
            {
                Consumer consumer = _consumers.get(consumerId);
                if (consumer != null)
                    ListenerUtil.run(consumer, "Error", error);
            }
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }
}
