/*
 * Turns beacon ranging updates into location estimates for subscribed consumers. Ranging is
 * subscribed only while at least one consumer is present. On each update, the beacons on the level
 * N with the strongest combined RSSI go to the location calculator, and a non-null result is
 * stored and sent to every consumer. IBError from the calculation is forwarded to consumers as an
 * "Error" event. onCreate registers this object with the ranging manager before any subscribe.
 */
package ru.almedor.api.implementations;

import android.util.Log;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.interfaces.Injectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBBeacon;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.trilateration.IntLocationCalculator;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListenerUtil;
import ru.almedor.api.util.MathUtil;

@Inject
class LocationManagerImpl implements IBLocationManager, IBRangingManager.Consumer, Injectable
{
	private static final String TAG = "LocationManagerImpl";
	@Inject
	private IBRangingManager _rangingManager;
	@Inject
	private IntLocationCalculator _locationCalculator;
	/**
	 * Keyed by consumer id, so subscribing the same id twice replaces the entry instead of adding
	 * one. The concurrent map lets the notify loops iterate while subscriptions change.
	 */
	private Map<String, IBLocationManager.Consumer> _consumers = new ConcurrentHashMap<String, IBLocationManager.Consumer>();
	private IBLocation _location = null;

	private List<IntGeoBeacon> _beacons;

	LocationManagerImpl(List<IntGeoBeacon> beacons)
	{
		_beacons = beacons;
	}

	@Override
	public void onCreate()
	{
		_rangingManager.registerConsumer(this);
	}

	@Override
	public void onInject(Object parent)
	{
	}

	@Override
	public void subscribeConsumer(IBLocationManager.Consumer consumer)
	{
		_consumers.put(consumer.getConsumerId(), consumer);
		// Ranging starts only when the count goes from 0 to 1; a repeated id leaves the count
		// unchanged and does not start it again.
		if(_consumers.size() == 1)
			start();
	}

	@Override
	public void unsubscribeConsumer(IBLocationManager.Consumer consumer)
	{
		_consumers.remove(consumer.getConsumerId());
		// stop runs whenever the map ends up empty, including after removing an id that was never
		// present.
		if(_consumers.size() == 0)
			stop();
	}

	@Override
	public IBLocation getLastLocation()
	{
		return _location;
	}

	public void start()
	{
		_rangingManager.subscribeConsumer(this);
	}

	public void stop()
	{
		_rangingManager.unsubscribeConsumer(this);
	}

	@Override
	public String getConsumerId()
	{
		return "LocationManagerImpl";
	}

	@Override
	public List<IBBeaconIdentity> getBeacons()
	{
		// Each IntGeoBeacon is returned as its own IBBeaconIdentity, which tells the ranging
		// manager which beacons to range.
		return FunctionalUtil.lambda(_beacons, new FunctionalUtil.Mapper<IntGeoBeacon, IBBeaconIdentity>() {
			@Override
			public IBBeaconIdentity map(IntGeoBeacon beacon)
			{
				return beacon;
			}
		});
	}

	@Override
	public List<IBBeaconIdentity> getRegions()
	{
		return null;
	}

	@Override
	public void onUpdateBeacons(List<IBBeacon> beacons)
	{
		// The calculation reads RSSI and availability from the held IntGeoBeacon objects rather
		// than from the passed list.
		calculateLocation();
	}

	@Override
	public void onUpdateRegions(List<String> regions)
	{
	}

	@Override
	public void onError(IBError error)
	{
		for(IBLocationManager.Consumer consumer : _consumers.values())
			ListenerUtil.run(consumer, "Error", error);
	}

	IntGeoBeacon[] getCurrentBeacons()
	{
		// Combines the RSSI of available beacons per level N with MathUtil.logarithmicSum. Beacons
		// with no RSSI yet are left out of the sum.
		Map<Float, Float> rssiPerN = new HashMap<Float, Float>();
		for(IntGeoBeacon beacon : _beacons)
		{
			if(!beacon.isAvailable())
				continue;
			float N = beacon.getLocation().getN();
			Float rssi = beacon.getRssi();
			if(rssi == null)
				continue;
			Float rssiCur = rssiPerN.get(N);
			if(rssiCur == null)
			{
				rssiPerN.put(N, rssi);
				continue;
			}
			rssi = MathUtil.logarithmicSum(new float[]{rssiCur, rssi});
			rssiPerN.put(N, rssi);
		}
		Float maxN = null;
		// Starting at -100 means a level whose combined RSSI is -100 or lower is never chosen; if
		// no level beats it, the result is an empty array. For example, level 1 at -70 and level 2
		// at -80 selects level 1.
		float maxRssi = -100;
		for(float N : rssiPerN.keySet())
		{
			float rssi = rssiPerN.get(N);
			if(rssi > maxRssi)
			{
				maxN = N;
				maxRssi = rssi;
			}
		}
		if(maxN == null)
			return new IntGeoBeacon[0];
		List<IntGeoBeacon> res = new ArrayList<IntGeoBeacon>();
		// Every available beacon on the winning level is returned, including ones without an RSSI,
		// matched by exact float equality of N.
		for(IntGeoBeacon beacon : _beacons)
			if(beacon.isAvailable())
				if(beacon.getLocation().getN() == maxN)
					res.add(beacon);
		return res.toArray(new IntGeoBeacon[res.size()]);
	}

	private void calculateLocation()
	{
		try
		{
			Log.v(TAG, "Calculating Location...");
			IntGeoBeacon[] beacons = getCurrentBeacons();

			IBLocation location = _locationCalculator.calculateLocation(beacons);
			// A null result leaves the previous _location in place, so getLastLocation keeps
			// returning the last successful fix.
			if(location != null)
			{
				_location = location;
				runListener();
				Log.d(TAG, String.format("Location calculated by %d beacons: x=%f y=%f z=%f N=%f accuracy=%f", beacons.length, location.getX(), location.getY(), location.getZ(), location.getN(), location.getAccuracy()));
			}
			else
				Log.d(TAG, "Location not calculated");
		}
		catch(IBError error)
		{
			onError(error);
		}
	}

	private void runListener()
	{
		for(IBLocationManager.Consumer consumer : _consumers.values())
			ListenerUtil.run(consumer, "NewLocation", _location);
	}

	private void release()
	{
		_rangingManager.unregisterConsumer(this);
	}
}
