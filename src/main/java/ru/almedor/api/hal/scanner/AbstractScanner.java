/*
 * Base for LE scanners that run a repeating cycle. Each cycle starts an LE scan, stops it after
 * SCAN_INTERVAL and hands the subclass's collected elements to the listener, then after
 * UPDATE_INTERVAL asks the listener for an update and begins the next scan. Each raw record from
 * onLeScan is split into AD records by parseAdvertisementData and passed to the subclass's
 * processResult. Subclasses own the storage through createScanElements, processResult and
 * getScanElements.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.parser.HALDataParser;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.ListenerUtil;

@Inject
public abstract class AbstractScanner implements HALScanner, BluetoothAdapter.LeScanCallback {


    private static final String TAG = "Abstract LE Scanner";

    protected final Object dataMutex = new Object();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the scanner must
     * be created on a thread with a Looper, and every posted step runs there.
     */
    protected Handler dataHandler = new Handler();
    protected Handler updateHandler = new Handler();

    protected BluetoothAdapter _bluetoothAdapter;
    protected ScannerListener _listener;
    @Inject
    protected HALDataParser dataParser;

    /**
     * Guards startLeScan and stopLeScan, so a repeated start or stop runnable does nothing when
     * the adapter is already in that state.
     */
    protected boolean _scannerStarted = false;


    @Override
    public void start(BluetoothAdapter bluetoothAdapter, ScannerListener listener) {
        _bluetoothAdapter = bluetoothAdapter;
        _listener = listener;
        // The subclass store must exist before scanning begins, since onLeScan callbacks may
        // arrive as soon as startScan runs.
        createScanElements();
        startScan();
    }

    @Override
    public void stop() {
        // The handlers are cleared first because a still-pending updateRequest calls startScan,
        // which would restart scanning after this stop.
        AndroidUtil.stopHandler(dataHandler);
        AndroidUtil.stopHandler(updateHandler);
        getStopRunnable().run();
    }



    /**
     * With 650 and 1000 ms the adapter scans for 650 ms and sits idle for about 350 ms.
     * updateRequest then reposts both steps, giving a one-second period.
     */
    protected void startScan() {
        getStartRunnable().run();
        dataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataReady();
            }
        }, HALScanner.SCAN_INTERVAL);
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRequest();
            }
        }, HALScanner.UPDATE_INTERVAL);
    }

    protected void dataReady() {
        getStopRunnable().run();
        runTask(dataRunnable);
    }

    protected void updateRequest() {
        synchronized (dataMutex) {
            runTask(updateRunnable);
            // Reposting here keeps the cycle going; without it only a single scan window would
            // run.
            startScan();
        }
    }

    protected abstract List<ScanElement> getScanElements();

    protected abstract void createScanElements();

    protected abstract void processResult(BluetoothDevice bluetoothDevice, int rssi, Map<AdvertisementKey, ByteBuffer> advertisement);


    protected void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        try {
            Map<AdvertisementKey, ByteBuffer> advertisement = parseAdvertisementData(scanRecord);
            processResult(bluetoothDevice, rssi, advertisement);
        } catch (ParseException e) {
            Log.e(TAG, "Error while parsing advertising data: ", e);
        }
    }

    protected void runTask(Runnable runnable) {
        ListenerUtil.run(runnable);
    }

    protected Runnable getStartRunnable() {
        return startRunnable;
    }

    protected Runnable getStopRunnable() {
        return stopRunnable;
    }

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            if (_scannerStarted) return;
            _bluetoothAdapter.startLeScan(AbstractScanner.this);
            _scannerStarted = true;
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_scannerStarted) return;
            _bluetoothAdapter.stopLeScan(AbstractScanner.this);
            _scannerStarted = false;
        }
    };

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        onScan(bluetoothDevice, rssi, scanRecord);
    }

    private Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            // Holding dataMutex keeps this delivery from interleaving with updateRequest's restart
            // of the cycle.
            synchronized (dataMutex) {
                List<ScanElement> scanElements = getScanElements();
                Log.v(TAG, String.format("getScanElements: %d", scanElements.size()));
                for (ScanElement scanElement : scanElements) {
                    Log.v(TAG, String.format("proximityUUID='%s'; major='%d'; minor='%d'; rssi='%d'; distance='%.2f';", scanElement.getProximityUUID().toString(), scanElement.getMajor(), scanElement.getMinor(), scanElement.getRssi(), scanElement.getDistance()));
                }
                _listener.onDataReady(scanElements);
            }
        }
    };

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            _listener.onUpdateRequest();
        }
    };


    /**
     * Splits a raw scan record into length-tag-value AD records, where each length byte counts the
     * tag plus its data. For 02 01 06 the size is 2, tag 0x01 maps to Flags, and the single data
     * byte 06 is stored. A zero length ends parsing, while an unknown tag or a record running past
     * the end throws and discards the whole record. A repeated tag overwrites the earlier entry.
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

            // The length is treated as unsigned, so 0x80 yields 127 data bytes and a length of 1
            // yields an empty buffer.
            dataSize = (size & 0xFF) - 1;

            if (offset + dataSize > length) throw new ParseException("Unexpected End Of Data", length);// here we suppose EOF

            data = new byte[dataSize];

            System.arraycopy(scanRecord, offset, data, 0, dataSize);
            offset += dataSize;

            buffer = ByteBuffer.wrap(data);
            // Buffers default to little-endian, so readers that need another order must set it
            // themselves.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            res.put(key, buffer);
        }

        return res;
    }

}
