/*
 * Runs IBApi on example/map.geojson and checks the zone and location managers against beacons
 * placed on a BeaconDevice. setUp gives each test a new device and an initialized API, and
 * tearDown releases it, so no managers are shared between tests. Callbacks are recorded into
 * copy-on-write lists because the library calls them from its own threads while the test thread
 * polls them through Rounds. ZoneRecorder serves both the single-zone and the multi-zone consumer
 * interface, and ids reduces zone lists to identifiers for comparison.
 */
package ru.almedor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.BeaconDevice;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.interfaces.IBZoneManager;
import ru.almedor.api.util.FileUtil;

/**
 * The example's map: zone Z1 with beacons 1/1 and 1/2, zone Z2 with beacon 2/1, the convex room G1
 * with beacon 3/1 inside and the concave room G2 with beacon 4/1 inside, all on level 1.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	static final String BEACON_UUID = "a07c5ca8-59eb-4ea8-9956-30b776e0fedc";

	/** A zone manager consumer of either kind that keeps what it is told. */
	public static class ZoneRecorder implements IBZoneManager.SingleZoneMonitoringConsumer, IBZoneManager.MultiZoneMonitoringConsumer {
		private final String id;
		private final IBZoneManager.ZoneSortRule rule;
		private final List<String> zones;
		/**
		 * Holds strings from onCurrentZoneChange, with "none" for null, and lists of ids from
		 * onCurrentZonesChange. Tests look for either kind with contains.
		 */
		final List<Object> changes = new CopyOnWriteArrayList<>();
		final List<IBError> errors = new CopyOnWriteArrayList<>();

		ZoneRecorder(String id, IBZoneManager.ZoneSortRule rule, String... zones) {
			this.id = id;
			this.rule = rule;
			this.zones = Arrays.asList(zones);
		}

		@Override public String getConsumerId() { return id; }
		@Override public List<String> getZones() { return zones; }
		@Override public IBZoneManager.ZoneSortRule getZoneSortRule() { return rule; }
		@Override public void onError(IBError error) { errors.add(error); }
		@Override public void onCurrentZoneChange(IBZone zone) { changes.add(zone == null ? "none" : zone.getIdentifier()); }
		@Override public void onCurrentZonesChange(List<IBZone> current) { changes.add(ids(current)); }
	}

	/**
	 * Keeps the order of the given list, which the ordering checks rely on.
	 */
	static List<String> ids(List<IBZone> zones) {
		List<String> ids = new ArrayList<>();
		for (IBZone zone : zones) {
			ids.add(zone.getIdentifier());
		}
		return ids;
	}

	/**
	 * The file is read again on each call, and the bad-map test edits the returned text.
	 */
	static String map() throws IOException {
		return FileUtil.getStringFromFile("example/map.geojson");
	}

	private BeaconDevice device;
	private IBZoneManager zoneManager;

	@Before
	public void setUp() throws Exception {
		device = new BeaconDevice();
		IBApi.initAPI(map());
		zoneManager = IBApi.getZoneManager();
	}

	@After
	public void tearDown() {
		IBApi.releaseAPI();
	}

	@Test
	public void locationConsumerGetsTheHeardBeaconsPosition() {
		final List<IBLocation> locations = new CopyOnWriteArrayList<>();
		IBApi.getLocationManager().subscribeConsumer(new IBLocationManager.Consumer() {
			@Override public String getConsumerId() { return "app"; }
			@Override public void onNewLocation(IBLocation location) { locations.add(location); }
			@Override public void onError(IBError error) { }
		});
		// Beacon 2/1 is the only beacon placed, so the first location is expected at its position
		// on level 1.
		device.place(BEACON_UUID, 2, 1, -59, -60);

		Rounds.until(device, 5, () -> !locations.isEmpty());
		IBLocation location = locations.get(0);
		// The expected coordinates are the map's values scaled by 100000, with a tolerance of one
		// unit.
		assertEquals(37.61040f * 100000, location.getX(), 1f);
		assertEquals(55.75000f * 100000, location.getY(), 1f);
		assertEquals(1f, location.getN(), 0f);
		// assertSame requires the very object last delivered, not an equal copy.
		assertSame(locations.get(locations.size() - 1), IBApi.getLocationManager().getLastLocation());
	}

	@Test
	public void singleZoneConsumerFollowsItsZone() {
		ZoneRecorder z1 = new ZoneRecorder("app", IBZoneManager.ZoneSortRule.Time, "Z1");
		zoneManager.subscribeConsumer(z1);
		device.place(BEACON_UUID, 1, 1, -59, -60);

		Rounds.until(device, 5, () -> z1.changes.contains("Z1"));
		// After silence, the zone must be left within six rounds and reported as "none", after
		// which getCurrentZone gives null.
		device.silence();
		Rounds.until(device, 6, () -> z1.changes.contains("none"));
		assertNull(zoneManager.getCurrentZone(z1));
	}

	@Test
	public void multiZoneConsumersGetTheCurrentZonesInTheirOrder() {
		List<ZoneRecorder> consumers = new ArrayList<>();
		// One consumer is created per sort rule and named after it, in the enum's order, which the
		// expected table below follows.
		for (IBZoneManager.ZoneSortRule rule : IBZoneManager.ZoneSortRule.values()) {
			ZoneRecorder consumer = new ZoneRecorder(rule.name(), rule, "Z1", "Z2");
			consumers.add(consumer);
			zoneManager.subscribeConsumer(consumer);
		}
		// This priority is what lets the priority rule put Z1 first.
		zoneManager.getZone("Z1").setPriority(1);
		device.place(BEACON_UUID, 1, 1, -59, -60);
		device.place(BEACON_UUID, 1, 2, -59, -75);
		Rounds.until(device, 5, () -> ids(zoneManager.getCurrentZones(consumers.get(0))).contains("Z1"));
		// Z2 is entered last and with the weakest signal, which separates the Time rule's order
		// from the others.
		device.place(BEACON_UUID, 2, 1, -59, -80);
		Rounds.until(device, 5, () -> ids(zoneManager.getCurrentZones(consumers.get(0))).contains("Z2"));

		// Z2 came last, Z1 has the higher priority, Z1's beacon is nearer and its signal stronger
		String[][] expected = {{"Z2", "Z1"}, {"Z1", "Z2"}, {"Z1", "Z2"}, {"Z1", "Z2"}};
		// consumers.get(i) pairs with expected[i] only because both follow the order of
		// ZoneSortRule.values().
		for (int i = 0; i < expected.length; i++) {
			ZoneRecorder consumer = consumers.get(i);
			List<String> order = Arrays.asList(expected[i]);
			assertEquals(consumer.getConsumerId(), order, ids(zoneManager.getCurrentZones(consumer)));
			// Besides the getter, the consumer must also have been sent this exact list through
			// onCurrentZonesChange.
			assertTrue(Rounds.settles(() -> consumer.changes.contains(order)));
		}
	}

	@Test
	public void zoneConsumerThatComesBackSeesOnlyWhereTheDeviceIs() {
		ZoneRecorder app = new ZoneRecorder("app", IBZoneManager.ZoneSortRule.Time, "Z1");
		zoneManager.subscribeConsumer(app);
		BeaconDevice.Beacon inZ1 = device.place(BEACON_UUID, 1, 1, -59, -60);
		Rounds.until(device, 5, () -> zoneManager.getCurrentZone(app) != null);

		// Back while still in Z1, ranging having stopped in between
		zoneManager.unsubscribeConsumer(app);
		// Clearing makes only deliveries after resubscribing count.
		app.changes.clear();
		zoneManager.subscribeConsumer(app);
		Rounds.until(device, 5, () -> app.changes.contains("Z1"));

		// Back after leaving Z1 while another consumer kept ranging
		zoneManager.subscribeConsumer(new ZoneRecorder("other", IBZoneManager.ZoneSortRule.Time, "Z2"));
		zoneManager.unsubscribeConsumer(app);
		device.remove(inZ1);
		Rounds.run(device, 5);
		zoneManager.subscribeConsumer(app);
		Rounds.run(device, 2);
		// After the beacon is gone, resubscribing must not report the old Z1 as current.
		assertNull(zoneManager.getCurrentZone(app));
	}

	@Test
	public void zoneConsumerJoiningAZoneThatIsInsideAlreadyGetsIt() {
		final List<IBZone.State> z1States = new CopyOnWriteArrayList<>();
		zoneManager.getZone("Z1").subscribeConsumer(new IBZone.Consumer() {
			@Override public String getConsumerId() { return "app"; }
			@Override public void onChangeState(IBZone zone, IBZone.State state) { z1States.add(state); }
			@Override public void onError(IBError error) { }
		});
		device.place(BEACON_UUID, 1, 1, -59, -60);
		Rounds.until(device, 5, () -> z1States.contains(IBZone.State.Inside));

		ZoneRecorder app = new ZoneRecorder("app", IBZoneManager.ZoneSortRule.Time, "Z1");
		zoneManager.subscribeConsumer(app);
		// Only two rounds are allowed, because Z1 is already Inside and the new consumer should
		// get it without a fresh entry.
		Rounds.until(device, 2, () -> app.changes.contains("Z1"));
	}

	@Test
	public void consumerOfUnknownZoneOrOfGeoZoneByDistanceGetsError() {
		// Z9 is not in the map, and G1 is a geo zone asked for with the Distance rule. Each
		// subscription must end in an UnsupportedConfiguration error.
		for (ZoneRecorder consumer : Arrays.asList(new ZoneRecorder("unknown", IBZoneManager.ZoneSortRule.Time, "Z1", "Z9"),
				new ZoneRecorder("geo", IBZoneManager.ZoneSortRule.Distance, "G1"))) {
			zoneManager.subscribeConsumer(consumer);
			assertTrue(Rounds.settles(() -> !consumer.errors.isEmpty()));
			assertEquals(IBError.Error.UnsupportedConfiguration, consumer.errors.get(0).getError());
		}
	}

	@Test
	public void geoZonesFollowTheLocation() {
		final List<String> g1Changes = new CopyOnWriteArrayList<>();
		zoneManager.getZone("G1").subscribeConsumer(new IBZone.Consumer() {
			@Override public String getConsumerId() { return "app"; }
			@Override public void onChangeState(IBZone zone, IBZone.State state) { g1Changes.add(zone.getIdentifier() + ":" + state); }
			@Override public void onError(IBError error) { }
		});
		ZoneRecorder rooms = new ZoneRecorder("rooms", IBZoneManager.ZoneSortRule.Time, "G1", "G2");
		zoneManager.subscribeConsumer(rooms);
		BeaconDevice.Beacon inG1 = device.place(BEACON_UUID, 3, 1, -59, -60);

		Rounds.until(device, 5, () -> g1Changes.contains("G1:Inside") && rooms.changes.contains(Arrays.asList("G1")));
		device.remove(inG1);
		device.place(BEACON_UUID, 4, 1, -59, -60);
		// Up to 30 rounds are allowed for the location to move from G1's beacon to G2's and for G2
		// to turn Inside.
		Rounds.until(device, 30, () -> zoneManager.getZone("G2").getState() == IBZone.State.Inside);
		assertEquals(IBZone.State.Outside, zoneManager.getZone("G1").getState());
		assertEquals(Arrays.asList("G2"), ids(zoneManager.getCurrentZones(rooms)));
		assertTrue(Rounds.settles(() -> g1Changes.contains("G1:Outside")));
	}

	@Test
	public void badMapsGiveDataPreparationProblemAndLeaveApiUninitialized() throws Exception {
		// setUp already initialized the API, so it is released first so that every init below
		// starts from an uninitialized state.
		IBApi.releaseAPI();
		String map = map();
		// Each entry breaks the map differently: a value that is not text, a renamed level type,
		// every way type renamed, text cut short, G1's zone tag renamed, and a height dropped.
		Object[] badMaps = {
				42,
				map.replaceFirst("\"type\": \"level\"", "\"type\": \"floor\""),
				map.replace("\"type\": \"way\"", "\"type\": \"area\""),
				map.substring(0, map.length() - 10),
				map.replaceFirst("\"type\": \"zone\", \"value\": \"G1\"", "\"type\": \"note\", \"value\": \"G1\""),
				map.replaceFirst("\"height\": 2.5, ", ""),
		};
		for (Object badMap : badMaps) {
			try {
				IBApi.initAPI(badMap);
				fail("accepted " + badMap);
			} catch (IBError error) {
				assertEquals(IBError.Error.DataPreparationProblem, error.getError());
			}
			// A failed init must leave nothing initialized, so each following attempt also starts
			// clean.
			assertFalse(IBApi.isInitialized());
		}
	}
}
