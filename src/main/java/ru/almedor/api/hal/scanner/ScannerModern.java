/*
 * Runs a Bluetooth LE scan through the Lollipop scanner API and reports what it sees in
 * fixed-interval batches. The instance is itself the ScanCallback, so each result goes through
 * onScan, which decodes the advertisement with AbstractScanner.parseAdvertisementData and
 * dataParser and stores the element under the device address. A self-rescheduling task on
 * updateHandler takes the stored elements every UPDATE_INTERVAL, hands them to the listener and
 * starts a fresh map. start() must run first, because it sets the scanner, listener and map that
 * every other path uses.
 */
package ru.almedor.api.hal.scanner;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.midania.lightdi.annotations.Inject;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.parser.HALDataParser;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.ListenerUtil;

@Inject
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScannerModern extends ScanCallback implements HALScanner
{
	private static final String TAG = "Modern LE Scanner";
	
	@Inject
	protected HALDataParser dataParser;

	private BluetoothLeScanner _bluetoothLeScanner;

	protected ScannerListener _listener;
	/**
	 * Held by updateRequest for the whole take-and-report step of each batch.
	 */
	protected final Object dataMutex = new Object();
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's looper, and
	 * periodic updates run on that thread.
	 */
	protected Handler updateHandler = new Handler();
	/**
	 * Keyed by device address, so repeated advertisements from one device overwrite each other and
	 * a batch holds only the last reading per device.
	 */
	private Map<String, ScanElement> _scanElements;
	private Context _context;

	@Override
	public void start(BluetoothAdapter bluetoothAdapter, ScannerListener listener)
	{
		_bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		_listener = listener;
		// A fresh map per start keeps readings from an earlier session out of the first batch.
		_scanElements = new HashMap<String, ScanElement>();
		startScan();
	}

	@Override
	public void stop()
	{
		AndroidUtil.stopHandler(updateHandler);
        // Passes the same callback instance that startRunnable gave to startScan, which is how the
        // platform knows which scan to end.
        stopRunnable.run();
	}

	protected void startScan()
	{
		startRunnable.run();
		// The first batch is reported one UPDATE_INTERVAL after scanning begins, not immediately.
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				updateRequest();
			}
		}, UPDATE_INTERVAL);

	}

	protected void runTask(Runnable runnable)
	{
		ListenerUtil.run(runnable);
	}

	protected void updateRequest()
	{
		synchronized(dataMutex)
		{
			List<ScanElement> scanElements = getScanElements();
			Log.v(TAG, String.format("getScanElements: %d", scanElements.size()));
			for(ScanElement se : scanElements)
				Log.v(TAG, String.format("proximityUUID='%s'; major='%d'; minor='%d'; rssi='%d'; distance='%.2f';", se.getProximityUUID().toString(), se.getMajor(), se.getMinor(), se.getRssi(), se.getDistance()));
			// onDataReady is called directly on the handler thread; onUpdateRequest that follows
			// is dispatched through ListenerUtil.run.
			_listener.onDataReady(scanElements);
			runTask(updateRunnable);
			// Rescheduling from inside the task makes the updates a repeating loop that continues
			// until stop() calls AndroidUtil.stopHandler.
			updateHandler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					updateRequest();
				}
			}, UPDATE_INTERVAL);
		}
	}
	
	private Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_listener.onUpdateRequest();
		}
	};

	@Override
	public void onScanResult(int callbackType, ScanResult result)
	{
		Log.v(TAG, "onScanResult: " + callbackType + " - " + result);
		// Null results and results without a scan record are dropped, because both cases leave no
		// raw bytes to decode.
		if(result == null)
			return;
		ScanRecord record = result.getScanRecord();
		if(record != null)
			onScan(result.getDevice(), result.getRssi(), record.getBytes());
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results)
	{
		Log.v(TAG, "onBatchScanResults");
        // Batched results go through the single-result path with callbackType 0, so both delivery
        // modes fill the same map.
        for(ScanResult result : results)
            onScanResult(0, result);
	}

	@Override
	public void onScanFailed(int errorCode)
	{
	}

	protected void onScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		try
		{
			// A ParseException from either step is logged and that one advertisement is skipped
			// while scanning continues; a null element from dataParser is also not stored.
			Map<AdvertisementKey, ByteBuffer> advertisementData = AbstractScanner.parseAdvertisementData(scanRecord);
			ScanElement scanElement = dataParser.parse(advertisementData, rssi);
			if(scanElement != null)
				_scanElements.put(device.getAddress(), scanElement);
		}
		catch(ParseException e)
		{
			Log.e(TAG, "Error while parsing advertising data: ", e);
		}
	}

	protected List<ScanElement> getScanElements()
	{
		// Returns a copy and swaps in a new map rather than clearing, so each call yields only
		// what arrived since the previous call. If device A advertised three times and B once, the
		// result has two elements, and the next call is empty unless new results come in.
		List<ScanElement> res = new ArrayList<ScanElement>(_scanElements.values());
		_scanElements = new HashMap<String, ScanElement>();
		return res;
	}

	private Runnable startRunnable = new Runnable() {

		@Override
		public void run()
		{
			ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(0x004C, null).build();
			boolean inForeground = isApplicationBroughtToForeground();
			// The scan mode is chosen once per start: low latency while this app's process is in
			// the foreground, low power otherwise.
			int mode = inForeground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER;
			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
			scanSettingsBuilder.setScanMode(mode);
			ScanSettings scanSettings = scanSettingsBuilder.build();
			List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			scanFilters.add(scanFilter);
			try
			{
				_bluetoothLeScanner.startScan(scanFilters, scanSettings, ScannerModern.this);
			}
			catch(Throwable th)
			{
				// Thrown on, so that start() fails and no empty batches are handed on as if
				// scanning ran.
				Log.e(TAG, "Unable to start scanning", th);
				throw new IllegalStateException("Unable to start scanning", th);
			}
		}
	};

	private Runnable stopRunnable = new Runnable() {

		@Override
		public void run()
		{
			try
			{
				_bluetoothLeScanner.stopScan(ScannerModern.this);
			}
			catch(Throwable th)
			{
				// A failure to stop is only logged, so stop() does not throw from here.
				Log.e(TAG, "Unable to stop scanning");
			}
		}
	};

	private boolean isApplicationBroughtToForeground()
	{
		// Returns true only if a process marked IMPORTANCE_FOREGROUND has a name equal to this
		// app's package name.
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for(final ActivityManager.RunningAppProcessInfo processInfo : procInfos)
		{
			if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				Log.i("Foreground App", processInfo.processName);
				if(processInfo.processName.equals(getContext().getPackageName()))
					return true;
			}
		}
		return false;
	}

	Context getContext()
	{
		// Looked up on first use and cached for later calls.
		if(_context == null)
			_context = AndroidUtil.getContext();
		return _context;
	}

}
