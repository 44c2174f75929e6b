/*
 * Drives Bluetooth beacon scanning and turns scan results into region enter/exit events and
 * beacon-range reports for one listener. init fetches the Bluetooth adapter and registers a
 * receiver for adapter state changes. start and stop, and that receiver, pause and resume the
 * injected scanner. The scanner hands over its latest results through onDataReady and then calls
 * onUpdateRequest, which runs region evaluation and beacon reporting on two threads and waits for
 * both. A region is entered on the first round with a matching element and exited only after
 * REGION_EXIT_INTERVALS consecutive rounds without one; release makes later calls return early and
 * drops all references.
 */
package ru.almedor.api.hal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.interfaces.Injectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.scanner.HALScanner;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.IntHardwareAbstractionLayer;
import ru.almedor.api.internal_interfaces.factories.IntHalBeaconFactory;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListenerUtil;

@Inject
class HalImpl implements  IntHardwareAbstractionLayer, HALScanner.ScannerListener, Injectable {
    private static final String TAG = "almeDor HAL";

    private static final boolean IMMEDIATE_REGION_ENTRANCE = true;
    private static final boolean IMMEDIATE_REGION_EXIT = false;

    private static final int REGION_ENTER_INTERVALS = 1;
    /**
     * An inside region is reported as exited once its count of consecutive missed rounds in
     * _regionsToExit reaches this value.
     */
    private static final int REGION_EXIT_INTERVALS = 4;

    /**
     * Receives Error, StateUpdated and BeaconsRange calls through ListenerUtil; setListener sets
     * it and release nulls it.
     */
    private IntHardwareAbstractionLayer.Listener _listener;
    /**
     * Set only by init; resume hands it to the scanner.
     */
    private BluetoothAdapter _bluetoothAdapter;

    /**
     * Volatile because the broadcast receiver and the threads started in onUpdateRequest read
     * these flags. _started records start/stop requests, while _paused records whether the scanner
     * is actually stopped.
     */
    private volatile boolean _started = false;
    private volatile boolean _paused = true;
    private volatile boolean _registered = false;
    private volatile boolean _released = false;

    private Context _context;
    /**
     * Latest scan results, replaced wholesale by onDataReady and read by both update threads.
     */
    private List<ScanElement> _scanElements = new ArrayList<>();
    /**
     * May hold several entries with the same identifier, since addRegion does not check for one.
     */
    private List<IBBeaconIdentity> _regions = new CopyOnWriteArrayList<>();
    /**
     * Guarded by _lock, like the two region maps; updateRegions, removeRegion, removeAllRegions
     * and release change them only while holding it.
     */
    private Set<String> _insideRegions = new HashSet<>(); // Stores regions identifiers
    private Map<String, Integer> _regionsToEnter = new HashMap<>(); // [region_id, count]
    private Map<String, Integer> _regionsToExit = new HashMap<>(); // [region_id, count]
    private Lock _lock = new ReentrantLock();

    @Inject private HALScanner _scanner;
    @Inject private IntHalBeaconFactory _halBeaconFactory;



    @Override
    public void onCreate() {}

    @Override
    public void onInject(Object config) {}

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public void start() {
        if (_started) {
            Log.e(TAG, "HAL is already started");
            return;
        }

        // After release _scanner is null, so start only logs and returns.
        if (_scanner == null) {
            Log.e(TAG, "Scanner is missing");
            return;
        }

        // Set before resume. If resume fails, _started stays true with _paused still true, so a
        // later Bluetooth ON broadcast retries the scan.
        _started = true;

        resume();
    }

    @Override
    public  void stop() {
        if (!_started) {
            Log.e(TAG, "HAL is not started");
            return;
        }

        _started = false;

        if (_scanner != null) {
            pause();
        }
    }

    /**
     * Stops the scanner and marks the HAL paused; _started is left to the caller.
     */
    private void pause() {
        if (_scanner == null) return;

        _scanner.stop();

        _paused = true;
    }

    private void resume() {
        if(_scanner == null) return;

        // The scanner reports back through onDataReady and onUpdateRequest on this object. A scan
        // that cannot start is reported like Bluetooth turned off, and the HAL stays paused.
        try {
            _scanner.start(_bluetoothAdapter, this);
        } catch (RuntimeException ex) {
            ListenerUtil.run(_listener, "Error", new IBError(IBError.Error.UpperLevelNestedProblem, "Unable to start scanning"));
            return;
        }

        _paused = false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR and takes the error branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth state is OFF");
                        // Turning Bluetooth off pauses and reports an error only while started; a
                        // stopped HAL just logs.
                        if (_started) {
                            pause();
                            ListenerUtil.run(_listener, "Error", new IBError(IBError.Error.UpperLevelNestedProblem, "Bluetooth was turned off"));
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Resumes only if start was requested, so Bluetooth coming on after stop
                        // leaves scanning off.
                        if (_started) {
                            resume();
                        }

                        Log.d(TAG, "Bluetooth state is ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth state is TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth state is TURNING_ON");
                        break;
                    case BluetoothAdapter.ERROR:
                        Log.d(TAG, "Bluetooth state is ERROR");
                        // Unlike STATE_OFF, this error is reported even when the HAL is not
                        // started.
                        if (_started) {
                            pause();
                        }
                        ListenerUtil.run(_listener, "Error", new IBError(IBError.Error.UpperLevelNestedProblem, "Bluetooth Error"));
                        break;
                    default:
                        break;
                }
            }
        }
    };

// IntHardwareAbstractionLayer
    @Override
    public void addRegion(IBBeaconIdentity region) {
        // Returns before touching the lock after release, since release nulls the collections.
        if (_released) return;

        _lock.lock();

        _regions.add(region);

        _lock.unlock();
    }

    @Override
    public void removeRegion(String regionIdentifier) {
        if (_released) return;

        _lock.lock();

        try {
            IBBeaconIdentity toRemove = null;
            // Keeps the last entry whose identifier matches; the single remove call then takes out
            // at most one entry.
            for(IBBeaconIdentity b: _regions) {
                if (b.getIdentifier().equals(regionIdentifier)) {
                    toRemove = b;
                }
            }

            if (toRemove != null) {
                _regions.remove(toRemove);
                // A region added again under this identifier starts outside, and is entered anew.
                _insideRegions.remove(regionIdentifier);
                _regionsToExit.remove(regionIdentifier);
            }
        } finally {
            _lock.unlock();
        }
    }

    @Override
    public void removeAllRegions() {
        if (_released) return;

        _lock.lock();

        // Clears the inside state along with the regions, so regions added later start outside.
        _insideRegions.clear();
        _regions.clear();

        _lock.unlock();
    }

    @Override
    public void init() throws IBError {
        // If this throws, the receiver is never registered and _registered stays false, so release
        // skips unregistering.
        _bluetoothAdapter = AndroidUtil.checkBluetooth();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        getContext().registerReceiver(receiver, filter);

        _registered = true;
    }

    @Override
    public void onLowMemory() {
    }


    @Override
    public void release() {
        // Set first, so onDataReady, onUpdateRequest, the update threads and the region methods
        // return early from now on.
        _released = true;

        if (_registered) {
            getContext().unregisterReceiver(receiver);
            _registered = false;
        }

        // Pauses only when the scanner is actually running.
        if (_started && !_paused) {
            pause();
        }

        // The fields are nulled under _lock, so an updateRegions call already waiting for the lock
        // sees _released and returns instead of reading null collections.
        _lock.lock();

        _listener = null;
        _scanner = null;
        _bluetoothAdapter = null;
        _context = null;
        _scanElements = null;
        _regions = null;
        _insideRegions = null;
        _regionsToEnter = null;
        _regionsToExit = null;

        _lock.unlock();

        System.gc();
    }

    /**
     * Fetches the context on first use and caches it until release.
     */
    Context getContext() {
        if(this._context == null) {
            _context = AndroidUtil.getContext();
        }

        return _context;
    }

    @Override
    public void onDataReady(List<ScanElement> data) {
        if (_released) return;

        // Copies the incoming list, so later changes to the scanner's list do not reach the update
        // threads.
        _scanElements = new ArrayList<ScanElement>(data);
    }

    @Override
    public void onUpdateRequest() {
        if (_released) return;

        Log.v(TAG, "Update Request");

        // Both threads read the same _scanElements. Region state changes under _lock, while beacon
        // reporting runs alongside without taking it.
        Thread threadRegions = new Thread(new Runnable() {
            @Override
            public void run() {
                updateRegions();
            }
        });
        Thread threadBeacons = new Thread(new Runnable() {
            @Override
            public void run() {
                updateBeacons();
            }
        });

        threadRegions.start();
        threadBeacons.start();

        // Blocks the scanner's calling thread until both updates finish; an interrupt ends the
        // wait early and is not rethrown.
        try {
            threadRegions.join();
            threadBeacons.join();
        } catch (InterruptedException ex) {

        }
    }

    /**
     * A region with a null major matches any element with its proximity UUID, and a null minor
     * matches any minor under the given major. Example: region (U, 5, null) matches elements (U,
     * 5, 1) and (U, 5, 9) but not (U, 6, 1).
     */
    private boolean isElementInRegion(ScanElement element, IBBeaconIdentity region) {
        if (element.getProximityUUID().equals(region.getProximityUUID())) {
            if (region.getMajor() == null) {
                return true;
            } else if (element.getMajor() == region.getMajor()) {
                if (region.getMinor() == null) {
                    return true;
                }

                if (element.getMinor() == region.getMinor()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateBeacons() {
        if (_released) return;

        // Works on a copy of the scan list without taking _lock. The HashSet drops beacons that
        // are equal per IntHalBeacon equals/hashCode. release() may have nulled the list since the
        // check above.
        List<ScanElement> scanElements = _scanElements;
        if (scanElements == null) return;
        Set<IntHalBeacon> beaconsInRange = FunctionalUtil.lambda(new ArrayList<ScanElement>(scanElements),
             new FunctionalUtil.Mapper<ScanElement, IntHalBeacon>() {
                 @Override
                 public IntHalBeacon map(ScanElement element) {
                     return _halBeaconFactory.build(element);
                 }
             },
             new FunctionalUtil.Consumer<IntHalBeacon, Set<IntHalBeacon>>() {
                 Set<IntHalBeacon> result = new HashSet<>();

                 @Override
                 public void consume(IntHalBeacon beacon) {
                     result.add(beacon);
                 }

                 @Override
                 public Set<IntHalBeacon> result() {
                     return result;
                 }
             }
        );

        // Reported every round, even when the set is empty.
        ListenerUtil.run(_listener, "BeaconsRange", beaconsInRange);
    }

    private void updateRegions() {
        if (_released) return;

        _lock.lock();

        try {
            // release() may have run while this thread waited for the lock.
            if (_released) return;

            Set<String> toEnter = new HashSet<String>();
            // Every region currently inside is presumed missed this round until a matching element
            // clears it below.
            Set<String> toExit =  _insideRegions != null? new HashSet<String>(_insideRegions): new HashSet<String>(); // Here we assume, that we're outside all regions
            List<ScanElement> elements = new ArrayList<ScanElement>(_scanElements);

            for (ScanElement element: elements) {
                // Проверяем данный элемент если он удовлетворяет условиям зоны
                for (IBBeaconIdentity region : _regions  ) {
                    if (isElementInRegion(element, region)) {
                        String id = region.getIdentifier();

                        if (_insideRegions.contains(id)) {
                            // Все еще в зоне; only consecutive misses count towards the exit
                            toExit.remove(id);
                            _regionsToExit.remove(id);
                        } else {
                            // Входим в зону
                            toEnter.add(id);
                        }
                    }
                }
            }

            // Process results

            if (toEnter.isEmpty() == false) {
                // Entries and exits are raised while _lock is held, so the listener's StateUpdated
                // handler runs under that lock.
                for (String id : toEnter) {
                    requestEnterRegion(id);
                }
            }

            if (toExit.isEmpty() == false) {
                for (String id : toExit) {
                    requestExitRegion(id);
                }
            }
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Clears any pending exit count, then enters at once.
     */
    private void requestEnterRegion(String id) {
        _regionsToExit.remove(id);

        // regions are entered immediately
        enterRegion(id);
    }

    /**
     * Counts consecutive missed rounds. With REGION_EXIT_INTERVALS at 4, counts 1, 2 and 3 are
     * stored, and the fourth miss exits the region and drops its count; a match in between resets
     * the count through updateRegions.
     */
    private void requestExitRegion(String id) {
        _regionsToEnter.remove(id);

        Integer outside = _regionsToExit.get(id);
        if (outside == null) outside = 0;

        outside += 1;

        if (outside >= REGION_EXIT_INTERVALS) {
            _regionsToExit.remove(id);
            exitRegion(id);
        } else {
            _regionsToExit.put(id, outside);
        }
    }

    private void enterRegion(String id) {
        ListenerUtil.run(_listener, "StateUpdated", true, id);

        _insideRegions.add(id);
    }

    private void exitRegion(String id) {
        ListenerUtil.run(_listener, "StateUpdated", false, id);

        _insideRegions.remove(id);
    }

    @Override
    public void setListener(IntHardwareAbstractionLayer.Listener listener) {
        // May be called at any time; each ListenerUtil call reads the field as it is at that
        // moment.
        _listener = listener;
    }
}
