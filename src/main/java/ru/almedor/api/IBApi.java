/*
 * Full API start-up on top of IBApiLite: initAPI creates the ranging manager and a data handler,
 * then the zone and location managers from the data that handler prepares, and sets the inherited
 * initialized flag only when every instance is non-null. Its static methods hide the same-named
 * ones in IBApiLite, and because the flag is shared, IBApi.initAPI and IBApiLite.initAPI block
 * each other until releaseAPI.
 */
package ru.almedor.api;

import com.midania.lightdi.LightDI;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.interfaces.IBZoneManager;
import ru.almedor.api.internal_interfaces.IntDataHandler;
import ru.almedor.api.util.AndroidUtil;
import ru.almedor.api.util.ReflectionUtil;

public class IBApi extends IBApiLite {
	private final static String TAG = "almeDor API";
	
	public static String versionString() {
		// Uses this class's TAG, so the text starts with almeDor API rather than the lite tag.
		return Version.fullVersion(TAG);
	}
	
	public static void initAPI(Object data) throws IBError {
		if (initialized) {
			throw new IBError(IBError.Error.APIAlreadyInitialized);
		}
		AndroidUtil.checkBluetooth();
		IBRangingManager rangingManagerInstance = LightDI.injector().createInstance(IBRangingManager.class);
		if (rangingManagerInstance == null) {
			
			throw new IBError(IBError.Error.APIInitializationProblem, "Ranging Manager Creation Error");
		}
		IntDataHandler dataHandler = LightDI.injector().createInstance(IntDataHandler.class);
		if (dataHandler == null) {
			throw new IBError(IBError.Error.APIInitializationProblem, "Data Handler Creation Error");
		}
		// The raw data goes only through the data handler; the managers below are built from its
		// zones and beacons fields.
		IntDataHandler.Data preparedData = dataHandler.prepareData(data);
		if (preparedData == null) {
			throw new IBError(IBError.Error.APIInitializationProblem, "Incorrect Data returned by Data Handler");
		}
		IBZoneManager zoneManagerInstance = LightDI.injector().createInstance(IBZoneManager.class, preparedData.zones);
		if (zoneManagerInstance == null) {
			throw new IBError(IBError.Error.APIInitializationProblem, "Zone Manager Creation Error");
		}
		IBLocationManager locationManagerInstance = LightDI.injector().createInstance(IBLocationManager.class, preparedData.beacons);
		if (locationManagerInstance == null) {
			throw new IBError(IBError.Error.APIInitializationProblem, "Location Manager Creation Error");
		}
		// Set last, so a failure at any step above throws IBError and leaves the flag false,
		// allowing another initAPI call.
		initialized = true;
	}
	
	public static IBZoneManager getZoneManager() {
		return LightDI.injector().getInstance(IBZoneManager.class);
	}
	
	public static IBLocationManager getLocationManager() {
		return LightDI.injector().getInstance(IBLocationManager.class);
	}
	
	public static void releaseAPI() {
		IBLocationManager locationManagerInstance = getLocationManager();
		if (locationManagerInstance != null) {
			// Runs before IBApiLite.releaseAPI, which clears the injector's singletons.
			ReflectionUtil.invokeMethod(locationManagerInstance, "release");
		}
		IBApiLite.releaseAPI();
	}
}
