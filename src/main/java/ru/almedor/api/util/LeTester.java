/*
 * Decides whether a Bluetooth LE scan reports the same device once or repeatedly. test builds a
 * tester, posts the finishing step TEST_PERIOD milliseconds later, and starts an LE scan with the
 * tester as callback. onLeScan counts reports from the first address seen, and afterTest stops the
 * scan and maps the count to a ScanType for the listener.
 */
package ru.almedor.api.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeTester implements BluetoothAdapter.LeScanCallback {
    private final static String TAG = "LeTester";

    private final int TEST_PERIOD = 4000;

    public static enum ScanType {
        Single, Multiple, Unknown
    }

    private LeTester(TestResultListener testResultListener) {
        this.testResultListener = testResultListener;
        count = 0;
        address = null;
    }

    public static void test(BluetoothAdapter bluetoothAdapter,
            TestResultListener testResultListener) {
        LeTester leTester = new LeTester(testResultListener);
        leTester.doTest(bluetoothAdapter);
    }

    public static interface TestResultListener {
        void resultReady(ScanType type);
    }

    private BluetoothAdapter bluetoothAdapter;

    private TestResultListener testResultListener;

    private int count;

    private String address;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper: test must
     * be called from a thread that has one, and afterTest runs there.
     */
    private Handler handler = new Handler();

    private void doTest(BluetoothAdapter bluetoothAdapter) {
        Log.v(TAG, "Testing...");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                afterTest();
            }
        }, TEST_PERIOD);
        this.bluetoothAdapter = bluetoothAdapter;
        bluetoothAdapter.startLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The first reported device fixes the address; reports from any other device do not change
        // the count.
        if (address == null) {
            address = device.getAddress();
        }

        if (address.equals(device.getAddress())) {
            count++;
        }
    }

    private void afterTest() {
        bluetoothAdapter.stopLeScan(this);
        Log.d(TAG, "Testing finished with count: " + count);
        ScanType result;
        // Zero reports give Unknown, one gives Single, and two or more, for example 5, give
        // Multiple.
        switch (count) {
        case 0:
            result = ScanType.Unknown;
            break;
        case 1:
            result = ScanType.Single;
            break;
        default:
            result = ScanType.Multiple;
        }
        Log.i(TAG, "Test result ready: " + result);
        testResultListener.resultReady(result);
    }
}
