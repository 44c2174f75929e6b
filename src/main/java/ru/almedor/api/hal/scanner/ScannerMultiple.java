/*
 * Stores the most recent parsed element per device address for AbstractScanner. createScanElements
 * resets the storage, and processResult fills it. getScanElements returns a copy without clearing,
 * so a device seen once stays in every snapshot until the storage is reset.
 */
package ru.almedor.api.hal.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.midania.lightdi.annotations.Inject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;

@Inject
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScannerMultiple extends AbstractScanner
{
	private Map<String, ScanElement> _scanElements;

	@Override
	protected void createScanElements()
	{
		_scanElements = new HashMap<String, ScanElement>();
	}

	@Override
	protected void processResult(BluetoothDevice device, int rssi, Map<AdvertisementKey, ByteBuffer> advertisementData)
	{
		ScanElement scanElement = dataParser.parse(advertisementData, rssi);
		// Null parse results are skipped. A second reading from the same address replaces the
		// first.
		if(scanElement != null)
			_scanElements.put(device.getAddress(), scanElement);
	}

	@Override
	protected List<ScanElement> getScanElements()
	{
		return new ArrayList<ScanElement>(_scanElements.values());
	}
}
