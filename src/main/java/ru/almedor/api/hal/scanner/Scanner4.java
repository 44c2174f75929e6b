/*
 * Scans for LE advertisements in fixed windows and delivers each window's results through a
 * background thread. A Handler drives the cycle: newScanningStep starts scanning, then dataReady
 * stops it after SCAN_INTERVAL, copies the per-device map into a list, queues it and schedules the
 * next step. The Processor thread blocks on the queue and calls onDataReady and onUpdateRequest
 * for each batch, so listener code runs off the handler thread. The lock protects the per-device
 * map, which scan callbacks, handler steps and map replacement all share.
 */
package ru.almedor.api.hal.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.midania.lightdi.annotations.Inject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.parser.HALDataParser;
import ru.almedor.api.util.AndroidUtil;

@Inject
public class Scanner4 implements HALScanner, BluetoothAdapter.LeScanCallback {


    private static final String TAG = "LE Scanner for Android 4";

    protected BluetoothAdapter _bluetoothAdapter;
    protected ScannerListener _listener;
    @Inject
    protected HALDataParser dataParser;

    /**
     * Bound to the Looper of the constructing thread, which runs every scheduled step.
     */
    protected Handler handler = new Handler();

    protected boolean _scannerStarted = false;

    /**
     * Unbounded queue that hands snapshots from the handler thread to the Processor thread; offer
     * fails only at Integer.MAX_VALUE entries.
     */
    protected BlockingQueue<List<ScanElement>> _queue = new LinkedBlockingQueue<>();
    /**
     * Keyed by device address, so when one device advertises several times in a window only the
     * latest parse is kept.
     */
    private Map<String, ScanElement> _scanElements;
    private Lock _lock = new ReentrantLock();


    private Processor processor;

    @Override
    public void start(BluetoothAdapter bluetoothAdapter, ScannerListener listener) {
        _bluetoothAdapter = bluetoothAdapter;
        _listener = listener;
        createScanElements();
        // A new Processor is created on each start, since a Thread cannot be started twice.
        processor = new Processor();
        processor.start();
        newScanningStep();
    }

    @Override
    public void stop() {
        AndroidUtil.stopHandler(handler);
        // Interrupting makes the blocked take throw InterruptedException, which ends the Processor
        // loop.
        processor.interrupt();
        stopScan();
    }


    protected void newScanningStep() {
        startScan();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataReady();
            }
        }, SCAN_INTERVAL);
    }

    protected void dataReady() {
        stopScan();
        List<ScanElement> scanElements = getScanElements();
        // A fresh map after a successful offer means each batch holds only the devices heard in
        // its own window. The following pause of 650 - 300 = 350 ms makes one step about a second
        // long.
        if (_queue.offer(scanElements)) createScanElements();

        // pause before the next scanning step
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                newScanningStep();
            }
        }, SCAN_INTERVAL - 300);
    }

    protected void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        try {
            Map<AdvertisementKey, ByteBuffer> advertisement = parseAdvertisementData(scanRecord);
            processResult(bluetoothDevice, rssi, advertisement);
        } catch (ParseException e) {
            Log.e(TAG, "Error while parsing advertising data: ", e);
        }
    }


    protected void startScan() {
        if (_scannerStarted) return;
        // If the start fails the flag stays false, so the next step retries startLeScan.
        try {
            _bluetoothAdapter.startLeScan(this);
            _scannerStarted = true;
        } catch (Throwable t) {
            Log.w(TAG, "Unable to start scanner", t);
        }

    }

    protected void stopScan() {
        if (!_scannerStarted) return;
        try {
            _bluetoothAdapter.stopLeScan(this);
            _scannerStarted = false;
        } catch (Throwable t) {
            Log.w(TAG, "Unable to stop scanner", t);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        onScan(bluetoothDevice, rssi, scanRecord);
    }

    private class Processor extends Thread {

        Processor() {
            super(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (; ; ) {
                            List<ScanElement> scanElements = _queue.take();
                            Log.v(TAG, String.format("getScanElements: %d", scanElements.size()));
                            for (ScanElement scanElement : scanElements) {
                                Log.v(TAG, String.format("proximityUUID='%s'; major='%d'; minor='%d'; rssi='%d'; distance='%.2f';", scanElement.getProximityUUID().toString(), scanElement.getMajor(), scanElement.getMinor(), scanElement.getRssi(), scanElement.getDistance()));
                            }

                            // Both callbacks run on the Processor thread, one pair for each queued
                            // batch.
                            _listener.onDataReady(scanElements);
                            _listener.onUpdateRequest();
                        }
                    } catch (InterruptedException e) {
                        // interrupted by stop()
                    }
                }
            });
        }

    }

    /**
     * Swaps in a new map under the lock, so a concurrent processResult never writes into a map
     * while it is being replaced.
     */
    private void createScanElements() {
        _lock.lock();
        _scanElements = new HashMap<>();
        _lock.unlock();
    }

    private void processResult(BluetoothDevice bluetoothDevice, int rssi, Map<AdvertisementKey, ByteBuffer> advertisement) {
        // Parsing happens outside the lock, and only non-null results, meaning recognized beacons,
        // are stored.
        ScanElement scanElement = dataParser.parse(advertisement, rssi);
        _lock.lock();
        if (scanElement != null) _scanElements.put(bluetoothDevice.getAddress(), scanElement);
        _lock.unlock();
    }

    private List<ScanElement> getScanElements() {
        _lock.lock();
        try {
            // Returns a copy, so later writes to the map do not change the queued batch.
            return new ArrayList<>(_scanElements.values());
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Uses the same length-tag-value splitting as AbstractScanner. Each length byte counts the tag
     * plus its data, a zero length stops parsing, an unknown tag or an overrun throws and discards
     * the record, and a duplicate tag keeps the last value.
     */
    static Map<AdvertisementKey, ByteBuffer> parseAdvertisementData(byte[] scanRecord) throws ParseException {

        Map<AdvertisementKey, ByteBuffer> res = new ConcurrentHashMap<>();

        AdvertisementKey key;

        byte[] data;
        ByteBuffer buffer;

        byte size;
        byte tag;

        int dataSize;

        final int length = scanRecord.length;
        int offset = 0;

        while (offset < length) {

            size = scanRecord[offset++];
            if (size == 0) break;

            if (offset == length) throw new ParseException("Unexpected End Of Data", offset); // here we suppose EOF

            tag = scanRecord[offset++];

            key = AdvertisementKey.get(tag);
            if (key == null) throw new ParseException("Wrong tag: 0x" + Integer.toHexString(tag), offset - 1);

            // The length is unsigned, so 0xFF yields 254 data bytes.
            dataSize = (size & 0xFF) - 1;

            if (offset + dataSize > length) throw new ParseException("Unexpected End Of Data", length);// here we suppose EOF

            data = new byte[dataSize];

            System.arraycopy(scanRecord, offset, data, 0, dataSize);
            offset += dataSize;

            buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            res.put(key, buffer);
        }

        return res;
    }

}
