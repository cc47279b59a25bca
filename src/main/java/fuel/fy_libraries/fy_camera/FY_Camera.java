/*
 * Opens one device camera through the legacy Camera API, sets its preview size, format and frame
 * rate, and passes preview frames to a native method. startCamera picks a camera by facing and
 * applies parameters under startMutex, then posts Initialization to the UI thread. Initialization
 * builds a 1x1 SurfaceView whose surface callbacks start the preview. PreviewCallback forwards a
 * frame only when it comes from currentStartedCamera and stopping is false. stopCamera stops the
 * preview, detaches the callbacks, waits until handlingPreview stays false, then releases the
 * camera and removes the view, using the static fields as state shared across threads.
 */
package fuel.fy_libraries.fy_camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.List;

public class FY_Camera
{
	/**
	 * Serialises startCamera, the UI-thread view setup and the surface callbacks; stopCamera does
	 * not take it and relies on the volatile flags instead.
	 */
	public static Object startMutex = new Object();
	/**
	 * True for the whole of stopCamera; onPreviewFrame drops frames while it is set.
	 */
	public static volatile boolean stopping = false;
	/**
	 * True while onPreviewFrame is running; stopCamera polls it from another thread before
	 * releasing the camera, hence volatile.
	 */
	public static volatile boolean handlingPreview = false;
	/**
	 * Camera opened by the latest startCamera; frames from any other Camera instance are ignored,
	 * and stopCamera clears it after release.
	 */
	public static Camera currentStartedCamera = null;
	/**
	 * Surface view currently added to the window manager; each Initialization compares its own
	 * view against this to tell whether it is still the current one.
	 */
	public static SurfaceView view = null;
	public static Context context = null;
	public static SurfaceHolder.Callback callback = null;
	/**
	 * Set true for a front-facing camera and handed to the native preview with every frame.
	 */
	public static boolean mirrorFrame = false;

	public static void myprintln(String m)
	{
	}

	public static void myprintln_frames(String m)
	{
	}

	/**
	 * Runs once on the UI thread to build the view, then stays registered as that view's surface
	 * callback, driving the preview of the camera it was given.
	 */
	private static class Initialization implements Runnable, SurfaceHolder.Callback
	{
		private Context context;
		private Camera camera;
		private SurfaceView view;

		public Initialization(Context context, Camera camera)
		{
			this.context = context;
			this.camera = camera;
		}

		public void run()
		{
			myprintln("[not FY_Log] [FY_Camera.java] Initialization.run()");
			synchronized (startMutex) {
				myprintln("[not FY_Log] [FY_Camera.java] Initialization.run() begin");

				try
				{
					myprintln("[not FY_Log] [FY_Camera.java] new SurfaceView");
					view = new SurfaceView(context);
					// Publishing the view here makes any older Initialization's start/stop calls
					// no-ops, since their own view no longer matches.
					FY_Camera.view = view;

					final SurfaceHolder holder = view.getHolder();
					// Registered before addView below, so the surfaceCreated that follows reaches
					// start.
					holder.addCallback(this);
					FY_Camera.callback = this;

					myprintln("[not FY_Log] [FY_Camera.java] add surface view to window manager");
			    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					// a 1x1 surface placed off screen, only needed to receive preview frames
		    		LayoutParams params = new LayoutParams(1, 1, LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		    		params.x = 5000;
		    		params.y = 5000;
		            view.setLayoutParams(params);
		            wm.addView(view, params);
		            view.setZOrderOnTop(true);
		         	holder.setFormat (PixelFormat.TRANSPARENT);
				}
				catch (Throwable t)
				{
					// Failures are only logged; the camera opened by startCamera then stays open
					// with no preview running.
					myprintln("[not FY_Log] [FY_Camera.java] throwable: " + t);
					t.printStackTrace();
				}
				myprintln("[not FY_Log] [FY_Camera.java] run() end");
			}
		}

		/**
		 * The preview display must be set before startPreview, and the frame callback is installed
		 * first so the earliest frames reach the native side.
		 */
		private void start(SurfaceHolder holder) throws Exception
		{
			myprintln("[not FY_Log] [FY_Camera.java] start() holder=" + holder);

			if (view == FY_Camera.view)
			{
				camera.setPreviewDisplay(holder);

				myprintln("[not FY_Log] [FY_Camera.java] setPreviewCallback()");
				camera.setPreviewCallback(new PreviewCallback());

				myprintln("[not FY_Log] [FY_Camera.java] startPreview()");
				camera.startPreview();
			}
			else
			{
				myprintln("[not FY_Log] [FY_Camera.java] ignored due to view changing");
			}
		}

		private void stop(SurfaceHolder holder) throws Exception
		{
			myprintln("[not FY_Log] [FY_Camera.java] stop()");
			if (view == FY_Camera.view)
			{
				camera.stopPreview();
			}
			else
			{
				myprintln("[not FY_Log] [FY_Camera.java] ignored due to view changing");
			}
		}

		/**
		 * Restarts the preview, stop then start, whenever the surface changes; it is a no-op if
		 * this view has been replaced.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			myprintln("[not FY_Log] [FY_Camera.java] surfaceChanged()");
			synchronized (startMutex) {
				try
				{
					stop(holder);
					start(holder);
				}
				catch (Throwable t)
				{
					myprintln("[not FY_Log] [FY_Camera.java] throwable: " + t);
					t.printStackTrace();
				}
			}
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			myprintln("[not FY_Log] [FY_Camera.java] surfaceCreated()");
			synchronized (startMutex) {
				try
				{
					start(holder);
				}
				catch (Throwable t)
				{
					myprintln("[not FY_Log] [FY_Camera.java] throwable: " + t);
					t.printStackTrace();
				}
			}
		}

		/**
		 * Releasing the camera and view is left entirely to stopCamera.
		 */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			myprintln("[not FY_Log] [FY_Camera.java] surfaceDestroyed()");
			synchronized (startMutex) {
				try
				{	
					myprintln("[not FY_Log] [FY_Camera.java] do nothing in surfaceDestroyed()");
				}
				catch (Throwable t)
				{
					myprintln("[not FY_Log] [FY_Camera.java] throwable: " + t);
					t.printStackTrace();
				}
			}
		}
	}

	private static class PreviewCallback implements Camera.PreviewCallback
	{
		public void onPreviewFrame(byte[] frame, Camera camera)
		{
			// Raised before any other work so stopCamera, polling this flag, will not release the
			// camera mid-frame.
			handlingPreview = true;

			myprintln_frames("[not FY_Log] [FY_Camera.java] onPreviewFrame()");
			myprintln_frames("[not FY_Log] [FY_Camera.java] onPreviewFrame() begin");

			try
			{
				// The identity check drops frames still arriving from a camera that is no longer
				// the started one.
				if (camera == FY_Camera.currentStartedCamera && stopping == false)
				{
					// Parameters are re-read for each frame so width and height match the preview
					// size actually in use.
					Camera.Parameters parameters = camera.getParameters();
					Camera.Size size = parameters.getPreviewSize();
					int format = parameters.getPreviewFormat();

					int width = size.width;
					int height = size.height;

					myprintln_frames("[not FY_Log] [FY_Camera.java] size: " + size.width + "x" + size.height);
					switch (format)
					{
						case ImageFormat.NV21:
							myprintln_frames("[not FY_Log] [FY_Camera.java] NV21");
							break;
						case ImageFormat.RGB_565:
							myprintln_frames("[not FY_Log] [FY_Camera.java] RGB_565");
							break;
						default:
							myprintln_frames("[not FY_Log] [FY_Camera.java] unexpected camera image format");
				    		break;
					}

					// storeRGB565 is true only for RGB_565; NV21, which startCamera requests, and
					// any other format pass false.
					preview(frame, camera, (format == ImageFormat.RGB_565), width, height, FY_Camera.mirrorFrame);
				}
				else
				{
					myprintln_frames("[not FY_Log] [FY_Camera.java] ignoring frame, camera != currentStartedCamera or stopping");
				}
			}
			catch (Throwable t)
			{
				myprintln_frames("[not FY_Log] [FY_Camera.java] throwable: " + t);
				t.printStackTrace();
			}

			myprintln_frames("[not FY_Log] [FY_Camera.java] onPreviewFrame() end");

			// Reached even after a failure, because the catch above takes every Throwable.
			handlingPreview = false;
		}
	}

	public static void startCamera(Activity activity, boolean useFront)
	{
		myprintln("[not FY_Log] [FY_Camera.java] startCamera()");

		synchronized (startMutex) {
			myprintln("[not FY_Log] [FY_Camera.java] startCamera() begin");
			try
			{
				int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
				myprintln("[not FY_Log] [FY_Camera.java] numberOfCameras: " + numberOfCameras);

				int desiredCameraId = 0;
				android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
				// The last camera with the wanted facing wins; with cameras 0 back and 1 front and
				// useFront true, the result is 1. If none matches, camera 0 is used.
				for (int cameraId = 0; cameraId < numberOfCameras; cameraId++)
				{
					android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);

					if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT && useFront)
					{
						myprintln("[not FY_Log] [FY_Camera.java] found desired camera: front");
						desiredCameraId = cameraId;
					}

					if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK && !useFront)
					{
						myprintln("[not FY_Log] [FY_Camera.java] found desired camera: back");
						desiredCameraId = cameraId;
					}
				}

				// False only when the device reports zero cameras, in which case nothing is
				// opened.
				if (desiredCameraId < numberOfCameras)
				{
					// Re-read because cameraInfo still holds the last camera from the loop, not
					// the chosen one.
					android.hardware.Camera.getCameraInfo(desiredCameraId, cameraInfo);
					myprintln("[not FY_Log] [FY_Camera.java] cameraId: " + desiredCameraId);

					Camera camera = Camera.open(desiredCameraId);

					myprintln("[not FY_Log] [FY_Camera.java] camera: " + camera);

					FY_Camera.currentStartedCamera = camera;
					FY_Camera.context = activity;

					if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						FY_Camera.mirrorFrame = true;
					}
					else
					{
						FY_Camera.mirrorFrame = false;
					}

					Camera.Parameters cameraParameters = camera.getParameters();
					Camera.Size size = cameraParameters.getPreviewSize();
					myprintln("[not FY_Log] [FY_Camera.java] size: " + size.width + "x" + size.height);

		            cameraParameters.setPreviewFormat(ImageFormat.NV21);

		            // aim for a quarter of the number of pixels on the screen
					WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int screenWidth = display.getWidth();
					int screenHeight = display.getHeight();
					// For a 1280x720 screen, 921600 / 4 = 230400, which the cap below lowers to
					// 76800.
					int target = (screenWidth * screenHeight) / 4;
            		// but cap it at 320x240
            		target = Math.min(target, 320 * 240);

		            // Starts from the default preview size and switches only on a strictly smaller
		            // distance, so ties keep the earlier size; with a target of 76800, 320x240
		            // scores 0 and 352x288 scores 24576.
		            int deltaFromTarget = Math.abs (size.width * size.height - target);
		            int bestWidth = size.width;
		            int bestHeight = size.height;
		            for (Camera.Size testSize : cameraParameters.getSupportedPreviewSizes())
		            {
		                myprintln("[not FY_Log] [FY_Camera.java] candidate size: " + testSize.width + "x" + testSize.height);
		                int testTotal = testSize.width * testSize.height;
		                int testDeltaFromTarget = Math.abs (testTotal - target);
		                if (deltaFromTarget > testDeltaFromTarget)
		                {
		                    bestWidth = testSize.width;
		                    bestHeight = testSize.height;
		                    deltaFromTarget = testDeltaFromTarget;
		                }
		            }
		            cameraParameters.setPreviewSize (bestWidth, bestHeight);
		            myprintln ("[not FY_Log] [FY_Camera.java] new size: " + bestWidth + "x" + bestHeight);

					// The frame-rate range is chosen only when the reported rate is not already
					// 30.
					if (cameraParameters.getPreviewFrameRate() != 30)
					{
						myprintln("[not FY_Log] [FY_Camera.java] device not claiming to 30 fps by default, let's change that");

			            List<int[]> ranges = cameraParameters.getSupportedPreviewFpsRange();

			            // Fps ranges are in thousandths of a frame per second, so 30000 means 30
			            // fps.
			            int targetMicroFps = 30000;
			            int bestDistance = Integer.MAX_VALUE;
			            int bestRangeIndex = 0;
			            for (int rangeIndex = 0; rangeIndex < ranges.size(); ++rangeIndex)
			            {
			            	int [] range = ranges.get(rangeIndex);
			            	int min = range[0];
			            	int max = range[1];
			                myprintln("[not FY_Log] [FY_Camera.java] supported range " + min + " - " + max);
			                
			                // Distance from the range midpoint, plus penalties for a low min or
			                // max; 30000-30000 scores 0, 15000-30000 scores 7500 + 15000 = 22500,
			                // and 15000-15000 scores 15000 + 15000 + 30000 = 60000.
			                int distance = Math.abs(targetMicroFps - (min + max) / 2);

			                // penalise ranges reaching below the target
			                if (min < targetMicroFps)
			                {
			                	distance += targetMicroFps - min;
			                }

			                if (max < targetMicroFps)
			                {
			                	distance += 2 * (targetMicroFps - max);
			                }

			                if (distance < bestDistance)
			                {
			                	bestDistance = distance;
			                	bestRangeIndex = rangeIndex;
			                }
			            }

			            myprintln("[not FY_Log] [FY_Camera.java] chose range " + ranges.get(bestRangeIndex)[0] + " - " + ranges.get(bestRangeIndex)[1]);
		            	cameraParameters.setPreviewFpsRange(ranges.get(bestRangeIndex)[0], ranges.get(bestRangeIndex)[1]);
						
					}

					// The format, size and fps changes above affect only the local Parameters
					// object until this call.
					camera.setParameters(cameraParameters);

					myprintln("[not FY_Log] [FY_Camera.java] setDisplayOrientation ...");
					int degrees = 0;
					camera.setDisplayOrientation (degrees);

					// View creation happens later on the UI thread, so startCamera returns before
					// the preview starts; Initialization.run blocks on startMutex until this
					// method leaves it.
					activity.runOnUiThread(new Initialization(activity, camera));
				}
			}
			catch (Throwable t)
			{
				myprintln("[not FY_Log] [FY_Camera.java] throwable: " + t);
				t.printStackTrace();
			}

			myprintln("[not FY_Log] [FY_Camera.java] startCamera() end");
		}
	}

	/**
	 * Runs without startMutex; the stopping flag keeps onPreviewFrame from forwarding frames while
	 * teardown proceeds.
	 */
	public static void stopCamera()
	{
		stopping = true;

		myprintln("[not FY_Log] [FY_Camera.java] stopCamera()");
		try
		{
			if (FY_Camera.currentStartedCamera != null)
			{
				myprintln("[not FY_Log] [FY_Camera.java] stopPreview()");
				FY_Camera.currentStartedCamera.stopPreview();

				// Clearing the frame callback stops new frames from being delivered.
				FY_Camera.currentStartedCamera.setPreviewCallback(null);

				// The view is null when the UI thread has not built it yet.
				if (FY_Camera.view != null)
				{
					// Detaching the surface callback keeps later surface events from restarting
					// preview on the camera about to be released.
					FY_Camera.view.getHolder().removeCallback(callback);
				}
				callback = null;

				// wait until no preview callback has been running for a short while
				while (true)
				{
					// Polls every 10 ms until no frame is in progress, then waits 50 ms and checks
					// again; if a frame started meanwhile, the whole wait repeats.
					while (handlingPreview)
					{
						myprintln("[not FY_Log] [FY_Camera.java] waiting for preview callback to be done");
						Thread.sleep(10);
					}
					myprintln("[not FY_Log] [FY_Camera.java] waiting a little bit more to make sure preview callbacks are done");
					Thread.sleep(50);
					if (!handlingPreview)
					{
						break;
					}
				}

				myprintln("[not FY_Log] [FY_Camera.java] release()");
				FY_Camera.currentStartedCamera.release();
				FY_Camera.currentStartedCamera = null;

				if (FY_Camera.view != null)
				{
					myprintln("[not FY_Log] [FY_Camera.java] remove surface view from window manager()");
					// Uses the activity stored by startCamera to reach the window manager.
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					wm.removeView(FY_Camera.view);
					FY_Camera.view = null;
				}
			}
		}
		catch (Exception e)
		{
			myprintln("[not FY_Log] [FY_Camera.java] exception: " + e);
			e.printStackTrace();
		}

		myprintln("[not FY_Log] [FY_Camera.java] stopCamera() end");

		// Also reset after a caught exception, since the catch does not rethrow.
		stopping = false;
	}
	
	/**
	 * Implemented in native code; receives the raw preview bytes along with size, format choice
	 * and mirroring.
	 */
	private static native void preview(byte[] frame, Camera camera, boolean storeRGB565, int width, int height, boolean mirror);
}
