/*
 * Tests the location calculators on geo beacons made through the injector's IntBeaconFactory, each
 * already updated with a range. The lite API is initialized before each test, after a BeaconDevice
 * is created, and released after it. TrilateralCalculator2D is checked on two circles that do not
 * meet and on three circles with and without a shared range error. ApproximateCalculatorSensor is
 * checked with Robolectric sensor events and must give no location while only gravity has been
 * felt.
 */
package ru.almedor.api.trilateration.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.midania.lightdi.LightDI;

import device.BeaconDevice;
import ru.almedor.api.IBApiLite;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;

/** The location calculators, on beacons hung at the phone's height so that ranges are distances. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@Before
	public void setUp() throws IBError {
		new BeaconDevice();
		IBApiLite.initAPI();
	}

	@After
	public void tearDown() {
		IBApiLite.releaseAPI();
	}

	private static IntGeoBeacon beacon(float x, float y, float distance) {
		// Every build argument except x and y is the same for all beacons. Only those coordinates
		// and the distance given to update vary between calls.
		IntGeoBeacon beacon = LightDI.injector().createInstance(IntBeaconFactory.class)
				.build("b", x, y, 1.2f, 1f, UUID.randomUUID(), 1, 1);
		// The distance passed here is the range each calculator works from.
		beacon.update(true, -60f, distance);
		return beacon;
	}

	@Test
	public void twoApartCirclesGiveThePointInTheGapBetweenThem() throws IBError {
		TrilateralCalculator2D calculator = LightDI.injector().createInstance(TrilateralCalculator2D.class);

		// The centres are 10 apart with ranges 3 and 4, leaving a gap from x=3 to x=6. Its
		// midpoint 4.5 is the expected x, and half the gap, 1.5, is the expected accuracy.
		IBLocation location = calculator.calculateLocation(beacon(0f, 0f, 3f), beacon(10f, 0f, 4f));
		assertEquals(4.5f, location.getX(), 0.01f);
		assertEquals(0f, location.getY(), 0.01f);
		assertEquals(1.5f, location.getAccuracy(), 0.01f);
	}

	@Test
	public void threeCirclesGiveAnAccuracyThatGrowsWithTheirRangeError() throws IBError {
		TrilateralCalculator2D calculator = LightDI.injector().createInstance(TrilateralCalculator2D.class);
		// Ranges to (5, 5) exactly, then each 2 too long
		float[][] beacons = {{0f, 0f, 7.0711f}, {10f, 1f, 6.4031f}, {2f, 10f, 5.8310f}};
		for (float error : new float[] {0f, 2f}) {
			IBLocation location = calculator.calculateLocation(beacon(beacons[0][0], beacons[0][1], beacons[0][2] + error),
					beacon(beacons[1][0], beacons[1][1], beacons[1][2] + error), beacon(beacons[2][0], beacons[2][1], beacons[2][2] + error));
			if (error == 0f) {
				assertEquals(5f, location.getX(), 0.01f);
				assertEquals(5f, location.getY(), 0.01f);
				assertEquals(0f, location.getAccuracy(), 0.01f);
			} else {
				// With each range 2 too long, no point fits all three circles, and the accuracy
				// must exceed 1.
				assertTrue("accuracy " + location.getAccuracy(), location.getAccuracy() > 1f);
			}
		}
	}

	@Test
	public void sensorCalculatorWaitsForMovementNotForGravity() throws IBError {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowSensors.addSensor(accelerometer);
		shadowSensors.addSensor(linear);
		ApproximateCalculatorSensor calculator = LightDI.injector().createInstance(ApproximateCalculatorSensor.class);

		// Held upright and still: the accelerometer feels gravity alone
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.81f, 0f}).build());
		// An accelerometer reading of gravity alone gives no location.
		assertNull(calculator.calculateLocation(beacon(3f, 4f, 1f)));

		// A linear acceleration of (4, 5, 0) counts as movement, after which the calculator
		// answers with the beacon's x of 3.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[] {4f, 5f, 0f}).build());
		IBLocation location = calculator.calculateLocation(beacon(3f, 4f, 1f));
		assertNotNull(location);
		assertEquals(3f, location.getX(), 0f);
	}
}
