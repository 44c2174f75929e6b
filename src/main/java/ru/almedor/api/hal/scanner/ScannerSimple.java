/*
 * Collects every parsed element for AbstractScanner in arrival order, with no per-device merging.
 * createScanElements empties the list, and getScanElements returns a copy.
 */
package ru.almedor.api.hal.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.midania.lightdi.annotations.Inject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;

@Inject
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScannerSimple extends AbstractScanner
{
	private static final String TAG = "Simple LE Scanner";

	private List<ScanElement> _scanElements;

	@Override
	protected void createScanElements()
	{
		_scanElements = new ArrayList<ScanElement>();
	}

	@Override
	protected void processResult(BluetoothDevice device, int rssi, Map<AdvertisementKey, ByteBuffer> advertisementData)
	{
		ScanElement scanElement = dataParser.parse(advertisementData, rssi);
		// Duplicates are kept: a device heard three times produces three entries, each with its
		// own RSSI.
		if(scanElement != null)
			_scanElements.add(scanElement);
	}

	@Override
	protected List<ScanElement> getScanElements()
	{
		return new ArrayList<ScanElement>(_scanElements);
	}
}
