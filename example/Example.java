import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.BeaconDevice;
import ru.almedor.api.IBApi;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.interfaces.IBZoneManager;
import ru.almedor.api.util.FileUtil;

/**
 * The README's example: the app's part. It starts the API with the map beside this file, follows
 * the location and the zones, and prints what it is told while the stand-in's beacons advertise.
 * Android is Robolectric's, so the example runs as a Robolectric test: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String BEACON_UUID = "A07C5CA8-59EB-4EA8-9956-30B776E0FEDC";

	@Test
	public void run() throws Exception {
		BeaconDevice phone = new BeaconDevice();

		IBApi.initAPI(FileUtil.getStringFromFile("example/map.geojson"));
		IBApi.getLocationManager().subscribeConsumer(new IBLocationManager.Consumer() {
			@Override public String getConsumerId() { return "example"; }
			@Override public void onNewLocation(IBLocation location) {
				System.out.println(String.format("location x=%.0f y=%.0f level %.0f", location.getX(), location.getY(), location.getN()));
			}
			@Override public void onError(IBError error) { System.out.println("location error: " + error.getError()); }
		});
		IBApi.getZoneManager().subscribeConsumer(new IBZoneManager.MultiZoneMonitoringConsumer() {
			@Override public String getConsumerId() { return "example"; }
			@Override public List<String> getZones() { return Arrays.asList("Z1", "Z2", "G1", "G2"); }
			@Override public IBZoneManager.ZoneSortRule getZoneSortRule() { return IBZoneManager.ZoneSortRule.Time; }
			@Override public void onCurrentZonesChange(List<IBZone> zones) {
				List<String> names = new ArrayList<>();
				for (IBZone zone : zones) {
					names.add(zone.getIdentifier());
				}
				System.out.println("zones " + names);
			}
			@Override public void onError(IBError error) { System.out.println("zone error: " + error.getError()); }
		});

		// In room G1, beside zone Z1; then over to room G2.
		BeaconDevice.Beacon inG1 = phone.place(BEACON_UUID, 3, 1, -59, -60);
		BeaconDevice.Beacon inZ1 = phone.place(BEACON_UUID, 1, 1, -59, -75);
		walk(phone, 4);
		phone.remove(inG1);
		phone.remove(inZ1);
		phone.place(BEACON_UUID, 4, 1, -59, -60);
		walk(phone, 10);
		IBApi.releaseAPI();
	}

	private static void walk(BeaconDevice phone, int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			phone.round();
			Thread.sleep(300);
		}
	}
}
