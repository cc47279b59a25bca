/*
 * Checks that scheduled alarms and received push messages turn into shown notifications. Tapping
 * one, by replaying its content intent into the running activity, hands the engine the extra data
 * that came with it. Alarms fire in trigger order and replace an earlier shown alarm notification.
 */
package fuel.fy_libraries.fy_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import fuel.EngineLines;
import fuel.FuelNativeActivity;
import fuel.FuelNativeActivityTest;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	@Rule
	public EngineLines engine = new EngineLines();

	/**
	 * Alarms, notifications and push broadcasts all go through the application context.
	 */
	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * The notification's pending intent is sent to the already running activity as a new intent,
	 * the way a tap reaches it.
	 */
	private void tap(ActivityController<FuelNativeActivity> controller, Notification notification)
	{
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
	}

	@Test
	public void scheduledAlarmsShowLocalNotificationsThatReachTheEngineWhenTapped()
	{
		ActivityController<FuelNativeActivity> controller = FuelNativeActivityTest.launch();
		HashMap<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("reward", "gold");
		long now = System.currentTimeMillis();
		// The later alarm is scheduled first, so the next check shows that alarms are taken by
		// trigger time, not by order of scheduling.
		controller.get().scheduleAlarm(now + 120000, "Later", "A second reminder", new HashMap<String, String>());
		controller.get().scheduleAlarm(now + 60000, "Come back", "Your reward waits", userInfo);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		assertEquals(now + 60000, first.getTriggerAtMs());
		// Firing the alarm only queues the broadcast; idling the main looper lets its receiver
		// post the notification.
		alarms.fireAlarm(first);
		shadowOf(Looper.getMainLooper()).idle();
		// Alarm notifications are looked up under id 0.
		Notification notification = notifications.getNotification(0);
		assertEquals("Come back", shadowOf(notification).getContentTitle());
		assertEquals("Your reward waits", shadowOf(notification).getContentText());

		tap(controller, notification);
		// The userInfo map scheduled with the alarm reaches the engine unchanged when tapped.
		assertEquals(1, engine.count("receivedLocalNotification({reward=gold})"));

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// The second alarm uses id 0 as well, so its notification takes the place of the first
		// one.
		assertEquals("Later", shadowOf(notifications.getNotification(0)).getContentTitle());
	}

	private void push(String locKey)
	{
		// The push carries two JSON extras: "alert" names a string resource through loc-key, and
		// "info" is the data handed to the engine.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("alert", "{\"loc-key\":\"" + locKey + "\"}");
		push.putExtra("info", "{\"room\":\"7\"}");
		application.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushNotificationsShowTheirStringAndReachTheEngineWhenTapped()
	{
		ActivityController<FuelNativeActivity> controller = FuelNativeActivityTest.launch();
		push("no_such_string");
		// A loc-key with no matching string shows nothing.
		assertEquals(0, notifications.size());

		push("app_name");
		// Push notifications are looked up under id 1, apart from alarm notifications.
		Notification notification = notifications.getNotification(1);
		assertEquals("Game", shadowOf(notification).getContentTitle());
		// The resolved string is used for both the title and the text.
		assertEquals("Game", shadowOf(notification).getContentText());
		tap(controller, notification);
		// The push info reaches the engine through the same call as alarm data.
		assertEquals(1, engine.count("receivedLocalNotification({room=7})"));
	}
}
