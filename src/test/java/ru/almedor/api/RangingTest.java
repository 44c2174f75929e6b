/*
 * Tests IBApiLite's ranging manager with beacons placed on a BeaconDevice. It checks which beacons
 * and regions each consumer hears, how silence, Bluetooth state and refused scans are reported,
 * and that a region survives single missed rounds with both hardware layers. setUp creates a new
 * device and initializes the lite API before each test, and tearDown releases it. A consumer is
 * both registered and subscribed before it expects updates; start does both after giving it one
 * beacon identity. Recorder stores updates in copy-on-write lists because they arrive on the
 * library's threads while the test polls.
 */
package ru.almedor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.bluetooth.le.ScanSettings;

import com.midania.lightdi.LightDI;

import device.BeaconDevice;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBBeacon;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.internal_interfaces.IntHardwareAbstractionLayer;

@RunWith(RobolectricTestRunner.class)
public class RangingTest {
	static final String BEACON_UUID = "a07c5ca8-59eb-4ea8-9956-30b776e0fedc";

	/** An app's consumer that keeps everything it is told. */
	public static class Recorder implements IBRangingManager.Consumer {
		private final String id;
		/**
		 * beacons and regions are plain lists filled by the test before registering. The manager
		 * reads them through getBeacons and getRegions.
		 */
		final List<IBBeaconIdentity> beacons = new ArrayList<>();
		final List<IBBeaconIdentity> regions = new ArrayList<>();
		final List<List<IBBeacon>> beaconUpdates = new CopyOnWriteArrayList<>();
		final List<List<String>> regionUpdates = new CopyOnWriteArrayList<>();
		final List<IBError> errors = new CopyOnWriteArrayList<>();

		Recorder(String id) {
			this.id = id;
		}

		@Override public String getConsumerId() { return id; }
		@Override public List<IBBeaconIdentity> getBeacons() { return beacons; }
		@Override public List<IBBeaconIdentity> getRegions() { return regions; }
		@Override public void onUpdateBeacons(List<IBBeacon> update) { beaconUpdates.add(update); }
		@Override public void onUpdateRegions(List<String> update) { regionUpdates.add(update); }
		@Override public void onError(IBError error) { errors.add(error); }

		/** Whether some update held a beacon with this major and minor. */
		boolean heard(int major, int minor) {
			// Every update ever delivered is searched, not only the latest, so a beacon heard once
			// stays heard.
			for (List<IBBeacon> update : beaconUpdates) {
				for (IBBeacon beacon : update) {
					if (beacon.getMajor() == major && beacon.getMinor() == minor) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private BeaconDevice device;
	private IBRangingManager ranging;

	@Before
	public void setUp() throws IBError {
		device = new BeaconDevice();
		IBApiLite.initAPI();
		ranging = IBApiLite.getRangingManager();
	}

	@After
	public void tearDown() {
		IBApiLite.releaseAPI();
	}

	/**
	 * major and minor may be null. The lobby region, with major 7 and no minor, is entered through
	 * beacon 7/7.
	 */
	private IBBeaconIdentity identity(String name, Integer major, Integer minor) {
		IBBeaconIdentity identity = ranging.createIdentity();
		identity.setIdentifier(name);
		identity.setProximityUUID(UUID.fromString(BEACON_UUID));
		identity.setMajor(major);
		identity.setMinor(minor);
		return identity;
	}

	private Recorder start(String id, int major, int minor) {
		Recorder recorder = new Recorder(id);
		// The tests expect a consumer's beacon list to show as a region named after its id plus
		// _0, as app_0.
		recorder.beacons.add(identity(id + "-beacon", major, minor));
		ranging.registerConsumer(recorder);
		ranging.subscribeConsumer(recorder);
		return recorder;
	}

	private static Set<String> set(List<String> list) {
		return new HashSet<>(list);
	}

	@Test
	public void consumersHearTheirBeaconsAndRegionsUntilTheBeaconsFallSilent() {
		device.place(BEACON_UUID, 1, 1, -59, -65);
		device.place(BEACON_UUID, 1, 2, -59, -70);
		// 7/7 is in no beacon list and only enters the lobby region. 5/5 below is heard only by
		// the anonymous consumer.
		device.place(BEACON_UUID, 7, 7, -59, -60);
		device.place(BEACON_UUID, 5, 5, -59, -75);
		Recorder app = new Recorder("app");
		app.beacons.addAll(Arrays.asList(identity("b1", 1, 1), identity("b2", 1, 2)));
		app.regions.add(identity("lobby", 7, null));
		final List<List<IBBeacon>> anonymousUpdates = new CopyOnWriteArrayList<>();
		IBRangingManager.Consumer anonymous = new IBRangingManager.Consumer() {
			@Override public String getConsumerId() { return "anonymous"; }
			@Override public List<IBBeaconIdentity> getBeacons() { return Arrays.asList(identity("b5", 5, 5)); }
			// A null region list is allowed, and this consumer must still get beacon updates.
			@Override public List<IBBeaconIdentity> getRegions() { return null; }
			@Override public void onUpdateBeacons(List<IBBeacon> update) { anonymousUpdates.add(update); }
			@Override public void onUpdateRegions(List<String> update) { }
			@Override public void onError(IBError error) { }
		};
		for (IBRangingManager.Consumer consumer : Arrays.asList(app, anonymous)) {
			ranging.registerConsumer(consumer);
			ranging.subscribeConsumer(consumer);
		}
		// app's own beacons give app_0, and beacon 7/7 gives lobby.
		final Set<String> inside = new HashSet<>(Arrays.asList("app_0", "lobby"));

		Rounds.until(device, 5, () -> app.heard(1, 1) && app.heard(1, 2) && !anonymousUpdates.isEmpty()
				&& app.regionUpdates.stream().anyMatch(update -> set(update).equals(inside)));

		for (IBBeacon beacon : app.beaconUpdates.get(app.beaconUpdates.size() - 1)) {
			assertTrue(beacon.getDistance() > 0);
			// The reported RSSI is the last value given to place: minor 1 gives -65, minor 2 gives
			// -70, and otherwise -60 for beacon 7/7.
			assertEquals(beacon.getMinor() == 1 ? -65f : beacon.getMinor() == 2 ? -70f : -60f, beacon.getRssi(), 0f);
		}
		assertEquals(5, (int) anonymousUpdates.get(0).get(0).getMinor());
		// The app itself is in front, so the scan runs at low latency
		assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, device.activeScans().get(0).scanSettings().getScanMode());
		assertEquals(inside, set(ranging.getCurrentRegions(app)));
		assertEquals(inside, set(ranging.getAllRegions(app)));
		Set<Integer> current = new HashSet<>();
		for (IBBeacon beacon : ranging.getCurrentBeacons(app)) {
			current.add(beacon.getMinor());
		}
		assertEquals(new HashSet<>(Arrays.asList(1, 2)), current);

		device.silence();
		// Three silent rounds still leave both regions current. The next round must empty them and
		// send an empty region update.
		Rounds.run(device, 3);
		assertEquals(inside, set(ranging.getCurrentRegions(app)));
		Rounds.until(device, 1, () -> ranging.getCurrentRegions(app).isEmpty()
				&& app.regionUpdates.stream().anyMatch(List::isEmpty));
		// getAllRegions keeps every region the consumer has known, even after it is left.
		assertEquals(inside, set(ranging.getAllRegions(app)));
	}

	@Test
	public void beaconWithMajorAndMinorAbove32767IsReported() {
		// Both values exceed the signed 16-bit range, so they would turn negative if read as
		// signed. The test checks they come back as given.
		device.place(BEACON_UUID, 40000, 50000, -59, -62);
		Recorder app = start("app", 40000, 50000);

		Rounds.until(device, 5, () -> app.heard(40000, 50000) && ranging.getCurrentRegions(app).contains("app_0"));
	}

	@Test
	public void consumerRegisteredAfterAllOthersLeftHearsBeacons() {
		device.place(BEACON_UUID, 1, 1, -59, -65);
		Recorder first = start("first", 1, 1);
		Rounds.until(device, 5, () -> first.heard(1, 1));
		// Unregistering the only consumer leaves none, so the second consumer hears beacons only
		// if ranging starts again.
		ranging.unregisterConsumer(first);

		Recorder second = start("second", 1, 1);
		Rounds.until(device, 5, () -> second.heard(1, 1));
	}

	@Test
	public void bluetoothTurnedOffGivesErrorAndTurnedOnResumesRanging() {
		device.place(BEACON_UUID, 1, 1, -59, -65);
		Recorder app = start("app", 1, 1);
		Rounds.until(device, 5, () -> app.heard(1, 1));

		device.setBluetoothEnabled(false);
		assertTrue(Rounds.settles(() -> !app.errors.isEmpty()));
		assertEquals(IBError.Error.UpperLevelNestedProblem, app.errors.get(0).getError());
		// With Bluetooth off, the error must be UpperLevelNestedProblem and no scan may stay
		// active.
		assertTrue(device.activeScans().isEmpty());

		device.setBluetoothEnabled(true);
		// Clearing makes heard reflect only the updates after Bluetooth is back on.
		app.beaconUpdates.clear();
		Rounds.until(device, 5, () -> app.heard(1, 1));
	}

	@Test
	@Config(shadows = BeaconDevice.ScanRefusingScanner.class)
	public void scanThatBluetoothRefusesGivesErrorAndNoUpdates() {
		device.place(BEACON_UUID, 1, 1, -59, -65);
		Recorder app = start("app", 1, 1);
		Rounds.run(device, 2);
		// Two rounds must give exactly one error and no beacon update at all.
		assertEquals(0, app.beaconUpdates.size());
		assertEquals(1, app.errors.size());
		assertEquals(IBError.Error.UpperLevelNestedProblem, app.errors.get(0).getError());
	}

	/** The beacon is missed in four rounds, never in two rounds running. */
	private void regionMissedOnlyInSingleRoundsStaysEntered() {
		BeaconDevice.Beacon beacon = device.place(BEACON_UUID, 1, 1, -59, -65);
		Recorder app = start("app", 1, 1);
		Rounds.until(device, 5, () -> ranging.getCurrentRegions(app).contains("app_0"));
		for (int i = 0; i < 4; i++) {
			device.remove(beacon);
			Rounds.run(device, 1);
			// remove needs the Beacon object, so each new placement replaces the variable for the
			// next removal.
			beacon = device.place(BEACON_UUID, 1, 1, -59, -65);
			Rounds.run(device, 1);
		}
		assertEquals(Arrays.asList("app_0"), ranging.getCurrentRegions(app));
		// No empty region update may have been sent at any point during the misses.
		assertFalse(app.regionUpdates.stream().anyMatch(List::isEmpty));
	}

	@Test
	public void regionMissedOnlyInSingleRoundsStaysEnteredWithEachHal() throws Exception {
		regionMissedOnlyInSingleRoundsStaysEntered();

		IBApiLite.releaseAPI();
		// hal keeps the HalImpl class, so the finally block can restore that binding for later
		// tests even if the second run fails.
		Class<? extends IntHardwareAbstractionLayer> hal = Class.forName("ru.almedor.api.hal.HalImpl").asSubclass(IntHardwareAbstractionLayer.class);
		LightDI.injector().bind(IntHardwareAbstractionLayer.class, Class.forName("ru.almedor.api.hal.HalImplOld").asSubclass(IntHardwareAbstractionLayer.class));
		try {
			// The first run's beacon is silenced, so the second run starts with nothing heard.
			device.silence();
			IBApiLite.initAPI();
			ranging = IBApiLite.getRangingManager();
			regionMissedOnlyInSingleRoundsStaysEntered();
		} finally {
			LightDI.injector().bind(IntHardwareAbstractionLayer.class, hal);
		}
	}

	@Test
	public void consumerBackAfterLeavingWhileAnotherRangedIsInNoRegion() {
		BeaconDevice.Beacon beacon = device.place(BEACON_UUID, 1, 1, -59, -65);
		Recorder app = start("app", 1, 1);
		Rounds.until(device, 5, () -> ranging.getCurrentRegions(app).contains("app_0"));
		// other stays subscribed, keeping ranging going while app is away.
		start("other", 2, 1);

		ranging.unsubscribeConsumer(app);
		device.remove(beacon);
		Rounds.run(device, 5);
		ranging.subscribeConsumer(app);
		Rounds.run(device, 2);
		// No stale app_0 may come back with the resubscription.
		assertEquals(new ArrayList<String>(), ranging.getCurrentRegions(app));
	}

	@Test
	public void identityEqualsOnlyAnIdentityWithTheSameValues() {
		IBBeaconIdentity lobby = identity("lobby", 7, null);
		assertEquals(lobby, lobby);
		// Equality takes in the identifier as well as major and minor, and the HashSet lookup
		// shows hashCode agrees with equals.
		assertEquals(lobby, identity("lobby", 7, null));
		assertNotEquals(lobby, identity("hall", 7, null));
		assertNotEquals(lobby, identity("lobby", 7, 1));
		assertTrue(new HashSet<>(Arrays.asList(lobby)).contains(identity("lobby", 7, null)));
	}
}
