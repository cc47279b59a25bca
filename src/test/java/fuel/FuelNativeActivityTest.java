/*
 * Checks the engine's activity: launching it from the manifest's launcher intent, the analytics
 * session around its lifetime, key events turned into engine calls, hard keyboard state, and
 * analytics events. launch is shared by the other tests so they all start the activity the same
 * way.
 */
package fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FuelNativeActivityTest
{
	@Rule
	public EngineLines engine = new EngineLines();

	/**
	 * Starts the activity from the manifest's launcher intent, as Android does.
	 */
	public static ActivityController<FuelNativeActivity> launch()
	{
		// Asserting the launcher's class first makes a manifest that starts a different activity
		// fail here, not later in some other test.
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(FuelNativeActivity.class.getName(), launcher.getComponent().getClassName());
		// setup takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(FuelNativeActivity.class, launcher).setup();
	}

	private static ShadowLog.LogItem lastFlurryLog()
	{
		// Throws when nothing has been logged under this tag, so call it only after an expected
		// log.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		return logs.get(logs.size() - 1);
	}

	@Test
	public void startsFromTheLauncherIntentWithAnAnalyticsSession()
	{
		ActivityController<FuelNativeActivity> controller = launch();
		assertTrue(controller.get().getWindow().getDecorView().isAttachedToWindow());
		// Launching starts an analytics session, which shows up as a log line with the configured
		// key.
		assertEquals("session started, key YOUR_FLURRY_API_KEY", lastFlurryLog().msg);

		// Pausing and stopping ends the session.
		controller.pause().stop();
		assertEquals("session ended", lastFlurryLog().msg);
	}

	@Test
	public void typedKeysReachTheEngine()
	{
		FuelNativeActivity activity = launch().get();
		// A key release for A is delivered as the character "a".
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// An event that carries a whole string gives one call with that string, non-ASCII
		// characters included.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0));
		// Delete reaches the engine as its own call, not as a character.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(1, engine.count("receivedCharacters(a)"));
		assertEquals(1, engine.count("receivedCharacters(hé)"));
		assertEquals(1, engine.count("receivedDelete()"));
	}

	@Test
	public void nativeKeyEventsMatchingTheLastFourDispatchedAreDropped()
	{
		FuelNativeActivity activity = launch().get();
		// Five presses are dispatched in order. With room for four recent events, only C to F are
		// remembered when the native events arrive.
		for (int keyCode : new int[] { KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F })
		{
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
		KeyEvent sample = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B);
		long now = SystemClock.uptimeMillis();
		// B is the fifth back and no longer recent; C is.
		activity.handleNativeKeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, 0, sample.getDeviceId(), 0, 0, sample.getSource());
		activity.handleNativeKeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, 0, sample.getDeviceId(), 0, 0, sample.getSource());
		assertEquals(1, engine.count("receivedCharacters(b)"));
		assertEquals(0, engine.count("receivedCharacters(c)"));
	}

	/**
	 * The activity is taken from the controller after the configuration change, since the change
	 * may have replaced it.
	 */
	private static FuelNativeActivity withHardKeyboard(ActivityController<FuelNativeActivity> controller, int hardKeyboardHidden)
	{
		Configuration configuration = new Configuration(controller.get().getResources().getConfiguration());
		configuration.hardKeyboardHidden = hardKeyboardHidden;
		return controller.configurationChange(configuration).get();
	}

	@Test
	public void keyboardState()
	{
		ActivityController<FuelNativeActivity> controller = launch();
		FuelNativeActivity activity = controller.get();
		// No soft keyboard is shown, so the visible frame is the whole root view.
		assertEquals(0, activity.getKeyboardHeight());
		assertFalse(activity.isHardKeyboardHidden());
		assertFalse(activity.isHardKeyboardVisible());

		// HARDKEYBOARDHIDDEN_YES makes only the hidden check true; HARDKEYBOARDHIDDEN_NO below
		// makes only the visible check true.
		activity = withHardKeyboard(controller, Configuration.HARDKEYBOARDHIDDEN_YES);
		assertTrue(activity.isHardKeyboardHidden());
		assertFalse(activity.isHardKeyboardVisible());

		activity = withHardKeyboard(controller, Configuration.HARDKEYBOARDHIDDEN_NO);
		assertFalse(activity.isHardKeyboardHidden());
		assertTrue(activity.isHardKeyboardVisible());
	}

	@Test
	public void analyticsEventsReachFlurryUnchanged()
	{
		FuelNativeActivity activity = launch().get();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("level", "3");
		// The event name and parameters must arrive as given.
		activity.flurryLogEvent("level_done", parameters);
		assertEquals("event level_done {level=3}", lastFlurryLog().msg);
		// Events are logged at VERBOSE level.
		assertEquals(Log.VERBOSE, lastFlurryLog().type);
	}
}
