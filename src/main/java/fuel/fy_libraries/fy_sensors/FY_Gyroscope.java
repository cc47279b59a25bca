/*
 * Combines accelerometer and magnetometer readings into device orientation angles and passes them
 * to a native callback. start creates one shared listener and registers it at game rate for the
 * gravity, accelerometer and magnetic-field sensors; stop unregisters it from all of them. All
 * readings live in static arrays, so each sensor event updates shared state. Once a rotation
 * matrix can be formed, each event recomputes azimuth, pitch, roll and inclination and calls
 * fyOnSensorData. hasGyroscopeFusion reports whether the two sensors that this computation needs
 * are present.
 */
package fuel.fy_libraries.fy_sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class FY_Gyroscope implements SensorEventListener {

	/**
	 * Set in start; getDefaultSensor returns null for hardware the device lacks.
	 */
	private static Sensor asensor;
	private static Sensor gsensor;
	private static Sensor msensor;

	private static FY_Gyroscope instance = null;

	/**
	 * Latest reading per sensor, overwritten in place by onSensorChanged and kept between events.
	 */
	private static float[] accelData = new float[3];
	private static float[] magData = new float[3];
	private static float[] gravityData = new float[3];
	private static float[] orientation = new float[3];

	/**
	 * Output buffers reused on every event, so no arrays are allocated per sensor update.
	 */
	private static float[] Rotationmatrix = new float[9];
	private static float[] RotationMatrixTemp = new float[9];
	private static float[] Imat = new float[9];

	private static boolean haveGrav = false;
	private static boolean haveAccel = false;
	private static boolean haveMag = false;

	public static void myprintln(String m) {
		System.out.println(m);
	}

	// Per-frame logging is disabled
	public static void myprintln_frames(String m) {
	}

	public static void start(Activity activity) {

		myprintln_frames("[GYRO] start begin");

		// Repeated start calls reuse the same listener, so the single unregister in stop removes
		// every registration.
		if (instance == null) {
			instance = new FY_Gyroscope();
		}


		SensorManager sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		asensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorManager.registerListener(instance, gsensor,
				SensorManager.SENSOR_DELAY_GAME);

		sensorManager.registerListener(instance, asensor,
				SensorManager.SENSOR_DELAY_GAME);

		sensorManager.registerListener(instance, msensor,
				SensorManager.SENSOR_DELAY_GAME);

		myprintln_frames("[GYRO] start end");

	}

	public static void stop(Activity activity) {

		// Calling stop before any start does nothing.
		if (instance != null) {
			SensorManager sensorManager = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);

			sensorManager.unregisterListener(instance);
		}
	}

	public static boolean hasGyroscopeFusion(Activity activity) {

		boolean returnValue = false;

		SensorManager sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		// true for gyro algo
		 if(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null &&
		 sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
		 returnValue = true;

		return returnValue;

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Unrecognized sensor types return before any orientation work.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			accelData[0] = event.values[0];
			accelData[1] = event.values[1];
			accelData[2] = event.values[2];
			haveAccel = true;
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			magData[0] = event.values[0];
			magData[1] = event.values[1];
			magData[2] = event.values[2];
			haveMag = true;
			break;

		case Sensor.TYPE_GRAVITY:
			gravityData[0] = event.values[0];
			gravityData[1] = event.values[1];
			gravityData[2] = event.values[2];

			break;

		default:
			return;

		}

		// Returns false when the readings cannot define an orientation, for example before both
		// accelerometer and magnetometer have reported; no callback fires then.
		if (SensorManager.getRotationMatrix(RotationMatrixTemp, Imat, accelData,
				magData)) {

			// getOrientation fills azimuth, pitch and roll in that order, in radians.
			SensorManager.getOrientation(RotationMatrixTemp, orientation);

			// 57.29... converts radians to degrees
			for (int i = 0; i < 3; i++) {
				orientation[i] = (float) (orientation[i] * 57.29577951308232);
			}

			float azimuth = orientation[0];

			float pitch = orientation[1];
			float roll = orientation[2];
			// Yaw repeats azimuth, both taken from orientation[0].
			float yaw = orientation[0];

			// Inclination comes from Imat, which getRotationMatrix filled from the same readings;
			// it stays in radians, unlike the converted angles.
			float inclination = SensorManager.getInclination(Imat);

			myprintln_frames("[GYRO] mh: " + azimuth + ", pitch: " + pitch
					+ ", roll: " + roll + ", yaw: " + yaw + ", inclination: "
					+ inclination);

			// The float angles widen to double to match the native signature.
			fyOnSensorData(azimuth, pitch, roll, yaw, inclination);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		myprintln_frames("[GYRO] onAccuracyChanged: " + sensor.toString()
				+ "acc=" + accuracy);

	}

	// Application provided callback
	private static native void fyOnSensorData(double azimuth, double pitch,
			double roll, double yaw, double inclination);

}
