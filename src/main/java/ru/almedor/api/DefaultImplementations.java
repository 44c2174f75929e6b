/*
 * Registers, when the class is initialized, which concrete class the LightDI injector builds for
 * each API interface. The static initializer binds most interfaces by fully qualified class name,
 * assembled from the package and simple-name constants below through putImplementation, then binds
 * the HALScanner by Android version and calls binder.finish. IBApiLite and IBApi extend this
 * class, so calling any of their static methods first initializes this class, and the bindings
 * exist before their injector calls. A missing or mismatched class ends in an unchecked exception,
 * which the JVM wraps in ExceptionInInitializerError.
 */
package ru.almedor.api;

import android.os.Build;
import android.util.Log;

import com.midania.lightdi.LightDI;
import com.midania.lightdi.interfaces.Binder;

import ru.almedor.api.geozone.IntConvexPolylineChecker;
import ru.almedor.api.geozone.IntGeoZone;
import ru.almedor.api.geozone.IntPolylineChecker;
import ru.almedor.api.geozone.IntRayChecker;
import ru.almedor.api.hal.distance.HALDistanceCalculator;
import ru.almedor.api.hal.parser.HALDataParser;
import ru.almedor.api.hal.scanner.HALScanner;
import ru.almedor.api.hal.scanner.Scanner4;
import ru.almedor.api.hal.scanner.ScannerModern;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBRangingManager;
import ru.almedor.api.interfaces.IBZoneManager;
import ru.almedor.api.internal_interfaces.IntDataHandler;
import ru.almedor.api.internal_interfaces.IntHardwareAbstractionLayer;
import ru.almedor.api.internal_interfaces.IntResultHolder;
import ru.almedor.api.internal_interfaces.IntZone;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntBeaconIdentityFactory;
import ru.almedor.api.internal_interfaces.factories.IntGeoZoneFactory;
import ru.almedor.api.internal_interfaces.factories.IntHalBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.internal_interfaces.factories.IntPolylineFactory;
import ru.almedor.api.internal_interfaces.factories.IntZoneFactory;
import ru.almedor.api.trilateration.IntLocationCalculator;

class DefaultImplementations {
	/**
	 * Log tag for the scanner choice messages in the static initializer.
	 */
	protected static final String TAG = "DefaultImplementations";

	//Api Root Package
	protected static final String API_PACKAGE = "ru.almedor.api";
	//Implementations Packages
	protected static final String GENERAL_IMPLEMENTATIONS_PACKAGE = API_PACKAGE + ".implementations";
	/**
	 * Implementation packages sit under API_PACKAGE; this one resolves to
	 * ru.almedor.api.trilateration.implementations.
	 */
	protected static final String LOCATION_CALCULATOR_PACKAGE = API_PACKAGE + ".trilateration.implementations";
	protected static final String GEO_ZONE_PACKAGE = API_PACKAGE + ".geozone.implementations";
	
	protected static final String HAL_PACKAGE = API_PACKAGE + ".hal";

	//Class Packages
	protected static final String DATA_HANDLER_PACKAGE = GENERAL_IMPLEMENTATIONS_PACKAGE + ".datahandler";
	/**
	 * Nested one level deeper than GENERAL_IMPLEMENTATIONS_PACKAGE: this resolves to
	 * ru.almedor.api.implementations.resultholder.
	 */
	protected static final String RESULT_HOLDER_PACKAGE = GENERAL_IMPLEMENTATIONS_PACKAGE + ".resultholder";
	/**
	 * Every factory binding uses this package, ru.almedor.api.implementations.factories.
	 */
	protected static final String FACTORY_PACKAGE = GENERAL_IMPLEMENTATIONS_PACKAGE + ".factories";
	
	protected static final String HAL_DATA_PARSER_PACKAGE = HAL_PACKAGE + ".parser";
	protected static final String HAL_DISTANCE_CALCULATOR_PACKAGE = HAL_PACKAGE + ".distance";
	
	/**
	 * Both checker packages are aliases of GEO_ZONE_PACKAGE, so the polyline, convex polyline and
	 * ray checkers are looked up in the same package as GeoZoneImpl; changing GEO_ZONE_PACKAGE
	 * moves all four lookups.
	 */
	protected static final String POLYLINE_CHECKER_PACKAGE = GEO_ZONE_PACKAGE;
	protected static final String RAY_CHECKER_PACKAGE = GEO_ZONE_PACKAGE;
	
	//General Implementations
	protected static final String HAL_IMPLEMENTATION = "HalImpl";
	/**
	 * Simple class names only; each is joined to its package inside putImplementation, so renaming
	 * a class still compiles and fails only when this class is initialized.
	 */
	protected static final String ZONE_MANAGER_IMPLEMENTATION = "ZoneManagerImpl";
	protected static final String RANGING_MANAGER_IMPLEMENTATION = "RangingManagerImpl";
	protected static final String ZONE_IMPLEMENTATION = "ZoneImpl";
	protected static final String LOCATION_MANAGER_IMPLEMENTATION = "LocationManagerImpl";

	//Class implementations
	protected static final String DATA_HANDLER_IMPLEMENTATION = "RealJsonDataHandler";
	/**
	 * Joined with LOCATION_CALCULATOR_PACKAGE this gives
	 * ru.almedor.api.trilateration.implementations.ApproximateCalculatorFiltered; changing the
	 * string changes which class is bound to IntLocationCalculator.
	 */
	protected static final String LOCATION_CALCULATOR_IMPLEMENTATION = "ApproximateCalculatorFiltered";
	protected static final String RESULT_HOLDER_IMPLEMENTATION = "SimpleKalmanResultHolder";
	protected static final String GEO_ZONE_IMPLEMENTATION = "GeoZoneImpl";
	protected static final String POLYLINE_CHECKER_IMPLEMENTATION = "PolyChecker";
	protected static final String POLYLINE_CHECKER_CONVEX_IMPLEMENTATION = "BinarySearchChecker";
	protected static final String RAY_CHECKER_IMPLEMENTATION = "RayCheckerImpl2";
	
	protected static final String HAL_DATA_PARSER_IMPLEMENTATION = "IBeaconDataParser";
	protected static final String HAL_DISTANCE_CALCULATOR_IMPLEMENTATION = "DistanceCalculatorImpl";
	
	//Factories
	protected static final String BEACON_FACTORY_IMPLEMENTATION = "BeaconFactoryImpl";
	protected static final String BEACON_IDENTITY_FACTORY_IMPLEMENTATION = "BeaconIdentityFactoryImpl";
	protected static final String HAL_BEACON_FACTORY_IMPLEMENTATION = "HalBeaconFactoryImpl";
	protected static final String ZONE_FACTORY_IMPLEMENTATION = "ZoneFactoryImpl";
	protected static final String GEO_ZONE_FACTORY_IMPLEMENTATION = "GeoZoneFactoryImpl";
	protected static final String LOCATION_FACTORY_IMPLEMENTATION = "LocationFactoryImpl";
	protected static final String POLYLINE_FACTORY_IMPLEMENTATION = "PolylineFactoryImpl";
	
	static {
		// One binder instance receives every binding in this block and then the finish call.
		Binder binder = LightDI.binder();
		// A lookup failure in any of these calls aborts the rest of the block, so later bindings
		// and finish are not reached.
		putImplementation(IntHardwareAbstractionLayer.class, HAL_PACKAGE, HAL_IMPLEMENTATION, binder);
		putImplementation(IBZoneManager.class, GENERAL_IMPLEMENTATIONS_PACKAGE, ZONE_MANAGER_IMPLEMENTATION, binder);
		putImplementation(IBRangingManager.class, GENERAL_IMPLEMENTATIONS_PACKAGE, RANGING_MANAGER_IMPLEMENTATION, binder);
		putImplementation(IntZone.class, GENERAL_IMPLEMENTATIONS_PACKAGE, ZONE_IMPLEMENTATION, binder);
		putImplementation(IBLocationManager.class, GENERAL_IMPLEMENTATIONS_PACKAGE, LOCATION_MANAGER_IMPLEMENTATION, binder);
		
		putImplementation(IntDataHandler.class, DATA_HANDLER_PACKAGE, DATA_HANDLER_IMPLEMENTATION, binder);
		putImplementation(IntLocationCalculator.class, LOCATION_CALCULATOR_PACKAGE, LOCATION_CALCULATOR_IMPLEMENTATION, binder);
		putImplementation(IntResultHolder.class, RESULT_HOLDER_PACKAGE, RESULT_HOLDER_IMPLEMENTATION, binder);
		putImplementation(IntGeoZone.class, GEO_ZONE_PACKAGE, GEO_ZONE_IMPLEMENTATION, binder);
		
		// Two checker interfaces share one package but get different classes: IntPolylineChecker
		// gets PolyChecker and IntConvexPolylineChecker gets BinarySearchChecker.
		putImplementation(IntPolylineChecker.class, POLYLINE_CHECKER_PACKAGE, POLYLINE_CHECKER_IMPLEMENTATION, binder);
		putImplementation(IntConvexPolylineChecker.class, POLYLINE_CHECKER_PACKAGE, POLYLINE_CHECKER_CONVEX_IMPLEMENTATION, binder);
		putImplementation(IntRayChecker.class, RAY_CHECKER_PACKAGE, RAY_CHECKER_IMPLEMENTATION, binder);
		putImplementation(HALDataParser.class, HAL_DATA_PARSER_PACKAGE, HAL_DATA_PARSER_IMPLEMENTATION, binder);
		putImplementation(HALDistanceCalculator.class, HAL_DISTANCE_CALCULATOR_PACKAGE, HAL_DISTANCE_CALCULATOR_IMPLEMENTATION, binder);
		//Factories
		putImplementation(IntBeaconFactory.class, FACTORY_PACKAGE, BEACON_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntBeaconIdentityFactory.class, FACTORY_PACKAGE, BEACON_IDENTITY_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntGeoZoneFactory.class, FACTORY_PACKAGE, GEO_ZONE_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntHalBeaconFactory.class, FACTORY_PACKAGE, HAL_BEACON_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntLocationFactory.class, FACTORY_PACKAGE, LOCATION_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntPolylineFactory.class, FACTORY_PACKAGE, POLYLINE_FACTORY_IMPLEMENTATION, binder);
		putImplementation(IntZoneFactory.class, FACTORY_PACKAGE, ZONE_FACTORY_IMPLEMENTATION, binder);
		
		// Unlike the other bindings, these use class literals, which are checked at compile time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// SDK_INT is the running device's API level, so the choice is made at runtime: from
			// API 21 (Lollipop) on ScannerModern is bound, below it Scanner4, and exactly one of
			// the two.
			Log.i(TAG, "Using Android 5+ Scanner");
			binder.bind(HALScanner.class, ScannerModern.class);
		}
		else {
			Log.i(TAG, "Using Android 4.x Scanner");
			binder.bind(HALScanner.class, Scanner4.class);
		}
		// Comes after every bind call in this block, including the scanner binding.
		binder.finish();
	}
	
	/**
	 * Wraps ClassNotFoundException and ClassCastException in RuntimeException, since a static
	 * initializer may not throw checked exceptions. The lookup name is package + "." + simple
	 * name, e.g. ru.almedor.api.hal and HalImpl give ru.almedor.api.hal.HalImpl.
	 */
	private static void putImplementation(Class<?> interfaceClass, String packageName, String implementationName, Binder binder) {
		try {
			// bind with a String name declares the checked ClassNotFoundException, which is why
			// the call sits in try.
			binder.bind(interfaceClass, packageName + "." + implementationName);
			return;
		}
		catch (ClassNotFoundException e) {
			// The new RuntimeException keeps only the message text, not the original exception as
			// its cause.
			throw new RuntimeException("ImplementationManager: class not found: " + e.getMessage());
		}
		catch (ClassCastException e) {
			throw new RuntimeException("ImplementationManager: wrong implementation: " + e.getMessage());
		}
	}

}
