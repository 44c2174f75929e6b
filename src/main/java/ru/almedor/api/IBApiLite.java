/*
 * Minimal API lifecycle around a ranging manager: initAPI checks Bluetooth and creates it through
 * LightDI, getRangingManager fetches it, and releaseAPI undoes both. The static initialized flag
 * is shared with the subclass IBApi and rejects a second initAPI before a release.
 */
package ru.almedor.api;

import com.midania.lightdi.LightDI;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.ReflectionUtil;

public class IBApiLite extends DefaultImplementations {
	private final static String TAG = "almeDor API Lite";
	
	protected static boolean initialized = false;
	
	public static String versionString() {
		return Version.fullVersion(TAG);
	}
	
	public static void initAPI() throws IBError {
		if (initialized) {
			throw new IBError(IBError.Error.APIAlreadyInitialized);
		}
		AndroidUtil.checkBluetooth();
		IBRangingManager rangingManagerInstance = LightDI.injector().createInstance(IBRangingManager.class);
		if (rangingManagerInstance == null) {
			throw new IBError(IBError.Error.APIInitializationProblem, "Ranging Manager Creation Error");
		}
		// Set only after the ranging manager is created, so a thrown IBError leaves the API
		// uninitialized.
		initialized = true;
	}

	public static IBRangingManager getRangingManager() {
		return LightDI.injector().getInstance(IBRangingManager.class);
	}

	public static void releaseAPI() {
		// Cleared first, so isInitialized reports false for the rest of teardown and a new initAPI
		// call is accepted afterwards.
		initialized = false;
		IBRangingManager rangingManagerInstance = LightDI.injector().getInstance(IBRangingManager.class);
		if (rangingManagerInstance != null) {
			ReflectionUtil.invokeMethod(rangingManagerInstance, "release");
		}
		LightDI.injector().clearSingletons();
		System.gc();
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
}
