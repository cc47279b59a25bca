/*
 * Launches the native activity under Robolectric, registers shadow accelerometer and magnetometer
 * sensors, and drives FY_Gyroscope through start, one reading per sensor, and stop. The expected
 * angles come from the same readings run through SensorManager's own rotation, orientation and
 * inclination functions. They are then compared with the numbers parsed from the engine line that
 * contains fyOnSensorData(.
 */
package fuel.fy_libraries.fy_sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import fuel.EngineLines;
import fuel.FuelNativeActivityTest;

@RunWith(RobolectricTestRunner.class)
public class FY_GyroscopeTest
{
	@Rule
	public EngineLines engine = new EngineLines();

	@Test
	public void readingsReachTheEngineAsAnglesInDegreesWithTheirInclination() throws Exception
	{
		Activity activity = FuelNativeActivityTest.launch().get();
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		// With no sensors registered, fusion is unavailable; registering only the accelerometer
		// and magnetometer makes it true, so no gyroscope sensor is needed.
		assertFalse(FY_Gyroscope.hasGyroscopeFusion(activity));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		assertTrue(FY_Gyroscope.hasGyroscopeFusion(activity));

		FY_Gyroscope.start(activity);
		assertFalse(sensors.getListeners().isEmpty());
		float[] gravity = { 1.5f, 4f, 8.7f };
		float[] field = { 3f, 22f, -40f };
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field).build());

		float[] rotation = new float[9];
		float[] inclination = new float[9];
		float[] orientation = new float[3];
		SensorManager.getRotationMatrix(rotation, inclination, gravity, field);
		SensorManager.getOrientation(rotation, orientation);
		// Yaw is expected to equal azimuth, both in degrees, while inclination stays in the
		// radians that getInclination returns.
		double[] expected = { Math.toDegrees(orientation[0]), Math.toDegrees(orientation[1]), Math.toDegrees(orientation[2]),
				Math.toDegrees(orientation[0]), SensorManager.getInclination(inclination) };
		Matcher line = Pattern.compile("azimuth=(\\S+), pitch=(\\S+), roll=(\\S+), yaw=(\\S+), inclination=(\\S+)\\)")
				.matcher(engine.await("fyOnSensorData("));
		assertTrue(line.find());
		for (int i = 0; i < expected.length; i++)
		{
			// Group i+1 holds value i in the order azimuth, pitch, roll, yaw, inclination, each
			// matched within 0.001.
			assertEquals(expected[i], Double.parseDouble(line.group(i + 1)), 0.001);
		}
		// With these readings inclination is clearly nonzero, so an inclination that was left out
		// or sent as zero fails here instead of passing.
		assertTrue(Math.abs(expected[4]) > 0.1);

		FY_Gyroscope.stop(activity);
		assertTrue(sensors.getListeners().isEmpty());
	}
}
