/*
 * Checks that asking for a camera opens the one facing the requested way and sets up its preview.
 * Frames then stream to the engine through a SurfaceView attached on the UI thread, and stopping
 * releases the camera and removes the view, even when the stop comes before the view exists.
 */
package fuel.fy_libraries.fy_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import fuel.EngineLines;
import fuel.FuelNativeActivityTest;

@RunWith(RobolectricTestRunner.class)
public class FY_CameraTest
{
	@Rule
	public EngineLines engine = new EngineLines();

	/**
	 * Registers a fake camera under this id, facing the given way.
	 */
	private static void addCamera(int cameraId, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(cameraId, info);
	}

	@Test
	public void theCameraAskedForStreamsItsFramesToTheEngineUntilStopped() throws InterruptedException
	{
		// A quarter of this screen is far above 320x240, so the cap decides.
		RuntimeEnvironment.setQualifiers("w1000dp-h1000dp");
		Activity activity = FuelNativeActivityTest.launch().get();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The front camera does not claim 30 fps by default.
		Camera front = Camera.open(1);
		Camera.Parameters defaults = front.getParameters();
		defaults.setPreviewFrameRate(15);
		front.setParameters(defaults);
		front.release();

		// true asks for the front camera, so camera id 1 should be opened.
		FY_Camera.startCamera(activity, true);
		Camera camera = FY_Camera.currentStartedCamera;
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters parameters = camera.getParameters();
		assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(240, parameters.getPreviewSize().height);
		int[] fpsRange = new int[2];
		parameters.getPreviewFpsRange(fpsRange);
		assertArrayEquals(new int[] { 10000, 30000 }, fpsRange);

		SurfaceView view = FY_Camera.view;
		// The view is added on the UI thread, so the main looper must run before it is attached.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isAttachedToWindow());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder does not create a surface by itself. Calling surfaceCreated on each
		// callback is what starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
		assertTrue(shadowOf(camera).isPreviewing());
		// An NV21 frame at 320x240 is 320 * 240 * 3 / 2 = 115200 bytes, the size the engine line
		// must report.
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals(1, engine.count("preview(115200 bytes, storeRGB565=false, 320x240, mirror=true)"));

		FY_Camera.stopCamera();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(FY_Camera.view);
		// The view is removed on the UI thread, so it stays attached until the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isAttachedToWindow());

		// A stop that comes before the UI thread has built the view still releases the camera.
		Thread engineThread = new Thread(() -> FY_Camera.startCamera(activity, false));
		engineThread.start();
		engineThread.join();
		Camera back = FY_Camera.currentStartedCamera;
		FY_Camera.stopCamera();
		assertTrue(shadowOf(back).isReleased());
	}
}
