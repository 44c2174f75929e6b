package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not part of the library: plays the phone under Robolectric. It turns on the Bluetooth
 * LE feature and the adapter through Robolectric's shadows, and the beacons placed on it advertise
 * real iBeacon packets (manufacturer data of company 0x004C, type 0x0215, proximity UUID, major,
 * minor, measured power) as ScanResults to the scans that are registered with the
 * BluetoothLeScanner, the way the phone's Bluetooth stack would.
 */
public final class BeaconDevice {

	/** One iBeacon around the phone; rssi is how strong the phone hears it. */
	public static final class Beacon {
		final UUID proximityUUID;
		final int major;
		final int minor;
		final int measuredPower;
		final String address;
		public volatile int rssi;

		Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi, String address) {
			this.proximityUUID = proximityUUID;
			this.major = major;
			this.minor = minor;
			this.measuredPower = measuredPower;
			this.rssi = rssi;
			this.address = address;
		}
	}

	/** Time between two scan rounds: the library's scanner reports once a second. */
	public static final Duration ROUND = Duration.ofMillis(1000);

	private final List<Beacon> beacons = new CopyOnWriteArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter;

	/** A phone with Bluetooth LE, its adapter switched on, and no beacon around. */
	public BeaconDevice() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	public Beacon place(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
		String address = String.format(Locale.US, "00:11:22:33:%02X:%02X", beacons.size() / 256, beacons.size() % 256);
		Beacon beacon = new Beacon(UUID.fromString(proximityUUID), major, minor, measuredPower, rssi, address);
		beacons.add(beacon);
		return beacon;
	}

	public void remove(Beacon beacon) {
		beacons.remove(beacon);
	}

	/** Every beacon falls silent. */
	public void silence() {
		beacons.clear();
	}

	/** Switches the adapter and broadcasts the change, as the phone does. */
	public void setBluetoothEnabled(boolean enabled) {
		shadowOf(adapter).setEnabled(enabled);
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scans that the library has started and not stopped. */
	public List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
		return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
	}

	/**
	 * One scan round: each beacon advertises once to each active scan whose filters it passes, then
	 * the phone's main thread runs for a round, so that the scanner hands its readings on.
	 */
	public void round() {
		if (adapter.isEnabled()) {
			for (Beacon beacon : beacons) {
				ScanResult result = new ScanResult(adapter.getRemoteDevice(beacon.address),
						ScanRecord.parseFromBytes(advertisement(beacon)), beacon.rssi, SystemClock.elapsedRealtimeNanos());
				for (ShadowBluetoothLeScanner.ScanParams scan : activeScans()) {
					if (passes(scan.scanFilters(), result)) {
						scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					}
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(ROUND);
	}

	/**
	 * Like the phone's Bluetooth stack, a filter on a company with no data lets through every
	 * packet that carries manufacturer data of that company.
	 */
	private static boolean passes(List<ScanFilter> filters, ScanResult result) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		for (ScanFilter filter : filters) {
			int company = filter.getManufacturerId();
			if (company < 0 || (filter.getManufacturerData() == null
					? result.getScanRecord().getManufacturerSpecificData(company) != null : filter.matches(result))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A phone on which the app may not scan, as without the BLUETOOTH_SCAN permission: its
	 * Bluetooth refuses every scan. A test takes it with @Config(shadows = ScanRefusingScanner.class).
	 */
	@Implements(BluetoothLeScanner.class)
	public static class ScanRefusingScanner extends ShadowBluetoothLeScanner {
		@Implementation
		@Override
		protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
			throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission");
		}
	}

	/** The advertising packet: a flags structure, then the iBeacon manufacturer data. */
	static byte[] advertisement(Beacon beacon) {
		ByteBuffer packet = ByteBuffer.allocate(30);
		packet.put(new byte[] {0x02, 0x01, 0x06});
		packet.put(new byte[] {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
		packet.putLong(beacon.proximityUUID.getMostSignificantBits());
		packet.putLong(beacon.proximityUUID.getLeastSignificantBits());
		packet.putShort((short) beacon.major);
		packet.putShort((short) beacon.minor);
		packet.put((byte) beacon.measuredPower);
		return packet.array();
	}
}
