/*
 * Checks how IBApiLite and IBApi start and stop. Each may be initialized once, and a second init
 * throws APIAlreadyInitialized until release allows a fresh one. tearDown releases IBApi after
 * every test so the next one starts uninitialized. A BeaconDevice is created before each init.
 */
package ru.almedor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.BeaconDevice;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.interfaces.IBZone;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@After
	public void tearDown() {
		IBApi.releaseAPI();
	}

	@Test
	public void liteApiInitsOnceAndAgainAfterRelease() throws IBError {
		new BeaconDevice();
		IBApiLite.initAPI();
		IBRangingManager first = IBApiLite.getRangingManager();
		assertNotNull(first);
		// Only the lite API was started, so IBApi has no zone manager to give.
		assertNull(IBApi.getZoneManager());
		try {
			IBApiLite.initAPI();
			fail("second init accepted");
		} catch (IBError e) {
			assertEquals(IBError.Error.APIAlreadyInitialized, e.getError());
		}

		IBApiLite.releaseAPI();
		assertFalse(IBApiLite.isInitialized());
		IBApiLite.initAPI();
		// Re-init after release must build a new ranging manager, not hand back the released one.
		assertNotSame(first, IBApiLite.getRangingManager());
	}

	@Test
	public void apiBuildsZonesFromTheMapAndJoinsThemToOneRangingManager() throws Exception {
		new BeaconDevice();
		IBApi.initAPI(MapTest.map());

		assertEquals(new HashSet<>(Arrays.asList("Z1", "Z2", "G1", "G2")), new HashSet<>(MapTest.ids(IBApi.getZoneManager().getAllZones())));
		IBRangingManager ranging = IBApi.getRangingManager();
		for (String zone : Arrays.asList("Z1", "Z2")) {
			IBZone beaconZone = IBApi.getZoneManager().getZone(zone);
			// Each beacon zone, and below it the location manager, is cast to a ranging consumer.
			// A non-null region list shows the single ranging manager knows it as a consumer.
			assertNotNull(zone, ranging.getAllRegions((IBRangingManager.Consumer) beaconZone));
		}
		assertNotNull(ranging.getAllRegions((IBRangingManager.Consumer) IBApi.getLocationManager()));
		try {
			IBApi.initAPI(MapTest.map());
			fail("second init accepted");
		} catch (IBError e) {
			assertEquals(IBError.Error.APIAlreadyInitialized, e.getError());
		}
	}
}
