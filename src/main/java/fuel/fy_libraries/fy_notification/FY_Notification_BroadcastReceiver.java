/*
 * Turns a broadcast Intent into a status-bar notification that reopens a named activity when
 * tapped. onReceive reads the icon, target class name, title, content and a serialized userData
 * map from the Intent's extras. It checks the target activity, then builds a PendingIntent
 * carrying userData and posts the notification under ID 0.
 */
package fuel.fy_libraries.fy_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.HashMap;

public class FY_Notification_BroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon;
		String clsString;
		String notificationTitle;
		String notificationContent;
		HashMap<String,String> userData;
		
		// A missing icon extra yields 0.
		icon = intent.getIntExtra("icon",0);
		clsString = intent.getStringExtra("class");
		notificationTitle = intent.getStringExtra("notificationTitle");
		notificationContent = intent.getStringExtra("notificationContent");
		userData = (HashMap<String,String>)intent.getSerializableExtra("userData");
		
		try {
			ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(new ComponentName(context, clsString), 0);
			// An unexported activity is skipped with no notification; a class name not declared in
			// the package makes getActivityInfo throw, which ends in the catch below.
			if (!activityInfo.exported) {
				return;
			}
			Class cls = Class.forName(clsString);
			Intent notificationIntent = new Intent(context, cls);
			notificationIntent.putExtra("userData", userData);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means each new broadcast replaces the extras
			// of the earlier pending intent instead of creating another one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(icon, notificationContent, System.currentTimeMillis());
			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, notificationTitle, notificationContent, contentIntent);
			// Fixed ID 0 makes each notification from this receiver replace the one before it.
			notificationManager.notify(0, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
