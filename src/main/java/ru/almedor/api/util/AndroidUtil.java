/*
 * Runs Android runtime helpers: clearing a Handler's queue, finding the application Context by
 * reflection, and checking that Bluetooth LE exists and is switched on. checkBluetooth gets its
 * Context from getContext.
 */
package ru.almedor.api.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.lang.reflect.Method;

import ru.almedor.api.exceptions.IBError;

public final class AndroidUtil {

    /**
     * Passing null as the token removes every pending callback and message posted to this handler;
     * a null handler is ignored.
     */
    public static void stopHandler(Handler h) {
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Calls the hidden static ActivityThread.currentApplication through reflection; any failure,
     * such as the class or method being absent, yields null.
     */
    public static Context getContext() {
        Context context = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            context = (Context) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            // application context unavailable, null is returned
        }
        return context;
    }

    /**
     * Missing LE support throws the unchecked UnsupportedOperationException, while a missing or
     * disabled adapter throws IBError.
     */
    public static BluetoothAdapter checkBluetooth() throws IBError {
        Context context = AndroidUtil.getContext();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException("Bluetooth Low Energy not supported");
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            throw new IBError(IBError.Error.UpperLevelNestedProblem, "Bluetooth disabled");
        } else {
            return bluetoothAdapter;
        }
    }
}
