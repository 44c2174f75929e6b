/*
 * Defines the scanner lifecycle, the timing of its scan cycle and the listener that receives each
 * batch of scan results and each update request.
 */
package ru.almedor.api.hal.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.hal.data.ScanElement;

@Singleton
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public interface HALScanner {

    void start(BluetoothAdapter bluetoothAdapter, ScannerListener listener);

    void stop();

    int SCAN_INTERVAL = 650; // milliseconds
    int UPDATE_INTERVAL = 1000; // milliseconds

    interface ScannerListener {

        void onDataReady(List<ScanElement> scanElements);

        void onUpdateRequest();

    }
}
