/*
 * Tracks iBeacon regions and nearby beacons over Bluetooth LE and reports both through one
 * Listener. init() takes the adapter and registers a receiver for adapter state changes. start()
 * binds a HALScanner implementation by platform level (below API 21, by a cached or freshly tested
 * scan type) and starts it, and the receiver pauses and resumes it as Bluetooth goes off and on.
 * The scanner delivers results to onDataReady and then onUpdateRequest, which starts one thread
 * that reports the beacon set and one that works out region entries and exits. release() stops
 * scanning and nulls the shared state.
 */
package ru.almedor.api.hal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.midania.lightdi.LightDI;
import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.interfaces.Injectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.scanner.HALScanner;
import ru.almedor.api.hal.scanner.ScannerModern;
import ru.almedor.api.hal.scanner.ScannerMultiple;
import ru.almedor.api.hal.scanner.ScannerSimple;
import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.IntHardwareAbstractionLayer;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.LeTester;
import ru.almedor.api.util.ListenerUtil;
import ru.almedor.api.util.SettingsUtil;

@Inject
class HalImplOld implements IntHardwareAbstractionLayer, HALScanner.ScannerListener, Injectable {

    private static final String TAG = "almeDor HAL";
    //region Scanning attributes

    private static final boolean IMMEDIATE_REGION_ENTRANCE = true;
    private static final boolean IMMEDIATE_REGION_EXIT = false;
    private static final int REGION_ENTER_INTERVALS = 1;
    private static final int REGION_EXIT_INTERVALS = 4;
    private BluetoothAdapter _bluetoothAdapter;
    /**
     * Records whether start() is in effect, apart from whether the scanner runs (_paused). When
     * Bluetooth turns off, _started stays true and _paused becomes true, so STATE_ON can resume.
     * Both are volatile so the receiver, the LE test callback and callers on other threads see the
     * latest write.
     */
    private volatile boolean _started = false;
    /**
     * Starts true because no scanner runs until resume() succeeds.
     */
    private volatile boolean _paused = true;
    private Context _context;
    /**
     * Latest scan snapshot, replaced as a whole by onDataReady and read by both update threads.
     */
    private List<ScanElement> _scanElements;
    /**
     * Regions in order of addition; nothing stops duplicates.
     */
    private List<IBBeaconIdentity> _regions = new ArrayList<>();
    /**
     * Identifiers currently entered; updateRegions adds and removes them through enterRegion and
     * exitRegion.
     */
    private Set<String> _insideRegions = new HashSet<>();
    private Map<String, Integer> _regionsToEnter = new HashMap<>();
    /**
     * Per identifier, how many updates in a row an entered region has gone unseen.
     */
    private Map<String, Integer> _regionsToExit = new HashMap<>();

    private Listener _listener;
    //endregion

    @Inject
    private HALScanner _scanner;

    /**
     * Set only after registerReceiver, so release() unregisters only if init() got that far, and
     * only once.
     */
    private volatile boolean _registered = false;

    //region BLE Scanner

    @Override
    public void onCreate() {
    }

    @Override
    public void onInject(Object injectableObject) {
    }
    //endregion

    //region Interface public methods

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public void start() {
        // A second start only logs, and the running scanner is left alone.
        if (_started) {
            Log.e(TAG, "Ranging is already started");
            return;
        }
        _started = true;
        // With no scanner yet, injectScanner binds an implementation first and resumes through
        // createScanner or the LE test callback.
        if (_scanner == null) {
            injectScanner();
        } else {
            resume();
        }
    }

    @Override
    public void stop() {
        if (!_started) {
            Log.e(TAG, "Ranging is not started");
            return;
        }
        _started = false;
        // While the LE test is still running there is no scanner to stop; the test callback then
        // sees _started false and does not start one.
        if (_scanner != null) {
            pause();
        }
    }

    private void pause() {
        if(_scanner == null) {
            return;
        }
        _scanner.stop();
        _paused = true;
    }

    private void resume() {
        if(_scanner == null) {
            return;
        }
        // A scan that cannot start is reported like Bluetooth turned off, and stays paused.
        try {
            // Passing this makes scan results arrive in onDataReady and onUpdateRequest.
            _scanner.start(_bluetoothAdapter, this);
        } catch (RuntimeException ex) {
            ListenerUtil.run(_listener, "Error",
                    new IBError(IBError.Error.UpperLevelNestedProblem, "Unable to start scanning"));
            return;
        }
        // Cleared only after a start that did not throw.
        _paused = false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields ERROR, handled below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth state is OFF");
                        // Only a started HAL pauses; _started stays true so STATE_ON can resume
                        // it.
                        if (_started) {
                            pause();
                            ListenerUtil.run(_listener, "Error",
                                    new IBError(IBError.Error.UpperLevelNestedProblem, "Bluetooth was turned off"));
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth state is TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (_started) {
                            resume();
                        }
                        Log.d(TAG, "Bluetooth state is ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth state is TURNING_ON");
                        break;
                    case BluetoothAdapter.ERROR:
                        Log.d(TAG, "Bluetooth state is ERROR");
                        if (_started) {
                            pause();
                        }
                        // Unlike OFF, the error is reported even when not started.
                        ListenerUtil.run(_listener, "Error",
                                new IBError(IBError.Error.UpperLevelNestedProblem, "Bluetooth Error"));
                        break;
                }
            }
        }
    };

    // Region calls, updateRegions and release() are synchronized, since the update threads share
    // the region collections with them.
    @Override
    public synchronized void addRegion(IBBeaconIdentity region) {
        _regions.add(region);
    }

    @Override
    public synchronized void removeRegion(String identifier) {
        IBBeaconIdentity region = null;
        // The loop does not stop at the first match, so if identifiers repeat, the last match is
        // the one removed. Its inside state is forgotten, so a region added again under this
        // identifier is entered anew.
        for (IBBeaconIdentity regionIn : _regions) {
            if (regionIn.getIdentifier().equals(identifier)) {
                region = regionIn;
            }
        }
        if (region != null) {
            // Removes the region list entry; the identifier's inside state and exit count go next.
            _regions.remove(region);
            _insideRegions.remove(identifier);
            _regionsToExit.remove(identifier);
        }
    }

    @Override
    public synchronized void removeAllRegions() {
        // Regions that were inside get no exit event; they are dropped silently.
        _insideRegions.clear();
        _regions.clear();
    }

    @Override
    public void init() throws IBError {
        // This adapter is passed to every scanner start and to the LE test, so init() must run
        // before start().
        _bluetoothAdapter = AndroidUtil.checkBluetooth();
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(receiver, filter);
        _registered = true;
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public synchronized void release() {
        if(_registered) {
            getContext().unregisterReceiver(receiver);
            _registered = false;
        }
        // A started but paused HAL has no running scanner to stop.
        if(_started && !_paused) {
            pause();
        }
        // The update threads check _scanElements and _regions for null, so they stop working once
        // these are cleared.
        _listener = null;
        _scanner = null;
        _bluetoothAdapter = null;
        _context = null;
        _scanElements = null;
        _regions = null;
        _insideRegions = null;
        _regionsToEnter = null;
        _regionsToExit = null;
        System.gc();
    }

    private void createScanner() {
        if (_scanner == null) {
            // Gets whichever implementation injectScanner bound just before.
            _scanner = LightDI.injector().getInstance(HALScanner.class);
        }
        // Resumes only if start() is still in effect.
        if (_scanner != null && _started) {
            resume();
        }
    }

    private void injectScanner() {
        // From Lollipop on, ScannerModern is always used and the stored scan type is not
        // consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LightDI.injector().bind(HALScanner.class, ScannerModern.class);
        } else {
            // Scan type is cached in settings after the first LE test
            int storedScanType = SettingsUtil.get(getContext(),
                    SettingsUtil.Setting.ScanType,
                    LeTester.ScanType.Unknown.ordinal());
            LeTester.ScanType scanType = LeTester.ScanType.Unknown;
            // Compared by ordinal. Any stored value other than Single or Multiple, including the
            // Unknown default, leads to the LE test.
            if (storedScanType == LeTester.ScanType.Single.ordinal()) {
                scanType = LeTester.ScanType.Single;
            } else if (storedScanType == LeTester.ScanType.Multiple.ordinal()) {
                scanType = LeTester.ScanType.Multiple;
            }

            switch (scanType) {
                case Multiple:
                    Log.i(TAG, "Using multiple scanner");
                    LightDI.injector().bind(HALScanner.class, ScannerMultiple.class);
                    break;
                case Single:
                    Log.i(TAG, "Using simple scanner");
                    LightDI.injector().bind(HALScanner.class, ScannerSimple.class);
                    break;
                case Unknown:
                default:
                    Log.d(TAG, "Scanner is unknown - testing...");
                    // Returns without createScanner; the scanner is created when the test result
                    // arrives.
                    test();
                    return;
            }
        }
        createScanner();
    }
    //endregion

    //region Bluetooth adapter
    Context getContext() {
        // Cached on first use; after release() nulls it, the next call fetches it again.
        if (_context == null) {
            _context = AndroidUtil.getContext();
        }
        return _context;
    }

    //endregion

    private void test() {
        // The callback runs injectScanner again; with the result stored, it now binds a scanner
        // instead of testing.
        LeTester.test(_bluetoothAdapter, new LeTester.TestResultListener() {
            @Override
            public void resultReady(LeTester.ScanType scanType) {
                // Caching the result means later starts below API 21 bind a scanner directly
                // without testing again. createScanner has already resumed a started HAL, so the
                // scanner is started here only if it is still paused and start() is in effect.
                SettingsUtil.put(getContext(), SettingsUtil.Setting.ScanType, scanType.ordinal());
                injectScanner();
                if (_scanner != null && _started && _paused) {
                    _scanner.start(_bluetoothAdapter, HalImplOld.this);
                }
            }
        });
    }

    //region Scanner notification

    @Override
    public void onDataReady(List<ScanElement> scanResult) {
        // Copied, so later changes to the scanner's list do not alter this snapshot.
        _scanElements = new ArrayList<>(scanResult);
    }


    @Override
    public void onUpdateRequest() {
        Log.v(TAG, "Update Request");
        // The two threads run concurrently. updateRegions takes the object lock like the region
        // calls, while updateBeacons takes none and reads only its own copy of the snapshot.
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
    }

    private boolean isElementInRegion(ScanElement element, IBBeaconIdentity region) {
        // Minor is checked only when the region gives a major. Example: a region with UUID U,
        // major 5 and null minor matches every element of U with major 5; a region with null major
        // matches every element of U.
        return element.getProximityUUID().equals(region.getProximityUUID()) &&
                (region.getMajor() == null ||
                        element.getMajor() == region.getMajor() &&
                                (region.getMinor() == null || element.getMinor() == region.getMinor())
                );
    }
    //endregion

    //region Update beacons
    private void updateBeacons() {
        // release() nulls the scan list.
        List<ScanElement> scanElements = _scanElements;
        if (scanElements == null) {
            return;
        }
        // Collected into a HashSet, so elements with the same UUID, major and minor become one
        // beacon, and HashSet.add keeps the first one added.
        Set<IntHalBeacon> beacons = FunctionalUtil.lambda(
              new ArrayList<>(scanElements),
              new FunctionalUtil.Mapper<ScanElement, HalBeacon>() {
                  @Override
                  public HalBeacon map(ScanElement value) {
                      return new HalBeacon(value);
                  }
              },
              new FunctionalUtil.Consumer<HalBeacon, Set<IntHalBeacon>>() {
                  Set<IntHalBeacon> result = new HashSet<>();

                  @Override
                  public void consume(HalBeacon value) {
                      result.add(value);
                  }

                  @Override
                  public Set<IntHalBeacon> result() {
                      return result;
                  }
              }
        );
        // Reported on every update, even when the set is empty.
        ListenerUtil.run(_listener, "BeaconsRange", beacons);
    }
    //endregion

    //region Update Regions

    private synchronized void updateRegions() {
        // Nothing is left to update after release().
        if (_regions == null) {
            return;
        }

        // inRegions gathers matched identifiers not yet entered. outRegions starts with every
        // entered identifier and drops each one seen, leaving those missed this round.
        Set<String> inRegions = new HashSet<>();
        Set<String> outRegions = new HashSet<>(_insideRegions);

        final List<ScanElement> scanElements;
        scanElements = new ArrayList<>(_scanElements);
        for (ScanElement element : scanElements) {
            for (IBBeaconIdentity region : _regions) {
                if (isElementInRegion(element, region)) {
                    String identifier = region.getIdentifier();
                    // Example: with {A} entered and a scan matching A and B, A leaves outRegions
                    // and its miss count is cleared, and B goes to inRegions. B is entered and
                    // nothing counts toward an exit.
                    if (_insideRegions.contains(identifier)) {
                        outRegions.remove(identifier);
                        _regionsToExit.remove(identifier);
                    } else {
                        inRegions.add(identifier);
                    }
                }
            }
        }

        if (!inRegions.isEmpty()) {
            for (String identifier : inRegions) {
                // An entry fires on the first update that sees a match.
                requestEnterRegion(identifier);
            }
        }

        if (!outRegions.isEmpty()) {
            for (String identifier : outRegions) {
                requestExitRegion(identifier);
            }
        }
    }

    private void requestEnterRegion(String identifier) {
        // A fresh entry starts with no pending misses.
        _regionsToExit.remove(identifier);
        enterRegion(identifier);
    }

    // A region is left only after it has been missed for several consecutive updates
    private void requestExitRegion(String identifier) {
        _regionsToEnter.remove(identifier);
        Integer exits = _regionsToExit.get(identifier);
        if (exits == null) {
            exits = 0;
        }
        exits++;
        // REGION_EXIT_INTERVALS is 4, so the first three counted misses are only stored. The
        // fourth fires the exit and drops the counter. updateRegions clears the count when an
        // already-entered region is seen again.
        if (exits >= REGION_EXIT_INTERVALS) {
            _regionsToExit.remove(identifier);
            exitRegion(identifier);
        } else {
            _regionsToExit.put(identifier, exits);
        }
    }

    private void enterRegion(final String identifier) {
        // The listener is told before the set changes; both run under the updateRegions lock.
        ListenerUtil.run(_listener, "StateUpdated", true, identifier);
        _insideRegions.add(identifier);
    }

    private void exitRegion(final String identifier) {
        ListenerUtil.run(_listener, "StateUpdated", false, identifier);
        _insideRegions.remove(identifier);
    }

    //endregion


    private static class HalBeacon implements IntHalBeacon {

        /**
         * A snapshot of one scan element; it does not follow later scans.
         */
        private UUID uuid;
        private Integer major;
        private Integer minor;
        private Float distance, rssi;

        HalBeacon(ScanElement scanElement) {
            uuid = scanElement.getProximityUUID();
            major = scanElement.getMajor();
            minor = scanElement.getMinor();
            // Distance and RSSI are narrowed to float.
            distance = (float) scanElement.getDistance();
            rssi = (float) scanElement.getRssi();
        }

        @Override
        public UUID getProximityUUID() {
            return uuid;
        }

        @Override
        public Integer getMajor() {
            return major;
        }

        @Override
        public Integer getMinor() {
            return minor;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public Float getDistance() {
            return distance;
        }

        @Override
        public Float getRssi() {
            return rssi;
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any IntHalBeacon with the same UUID, major and minor. Distance and RSSI are
            // ignored, so two readings of one beacon compare equal.
            if (o instanceof IntHalBeacon) {
                IntHalBeacon that = (IntHalBeacon) o;
                return that.getProximityUUID().equals(this.getProximityUUID()) &&
                        that.getMajor().equals(this.getMajor()) &&
                        that.getMinor().equals(this.getMinor());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so the HashSet in updateBeacons groups
            // equal beacons.
            int result = getProximityUUID().hashCode();
            result = 31 * result + getMajor().hashCode();
            result = 31 * result + getMinor().hashCode();
            return result;
        }
    }

    @Override
    public void setListener(Listener listener) {
        // Replaces the listener. Notifications read the field at the time they fire, so a change
        // reaches threads already running.
        _listener = listener;
    }
}
