/*
 * Builds a notification from a push broadcast whose extras hold two JSON strings. The alert JSON's
 * loc-key names a string resource that becomes the content, and the app label becomes the title.
 * Every key of the info JSON is copied as a string into userData. Tapping the notification opens
 * fuel.FuelNativeActivity with that map, and any failure along the way is printed and drops the
 * notification.
 */
package fuel.fy_libraries.fy_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FY_Notification_RemoteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Looks up the drawable named icon by name; getIdentifier returns 0 when no such
            // resource exists.
            int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
            String alertJSON = intent.getStringExtra("alert");
            String infoJSON = intent.getStringExtra("info");
            String notificationTitle = context.getString(context.getApplicationInfo().labelRes);
            String notificationContent;
            HashMap<String, String> userData = new HashMap<String,String>();

            JSONObject alertObject = new JSONObject(alertJSON);
            String locKey = alertObject.getString("loc-key");
            // An unknown loc-key gives identifier 0, which makes getString throw and skips the
            // notification; a loc-key of greeting would show the app's R.string.greeting text.
            notificationContent = context.getResources().getString(context.getResources().getIdentifier(locKey, "string", context.getPackageName()));

            JSONObject infoObject = new JSONObject(infoJSON);
            Iterator<String> iter = infoObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // getString coerces non-string values, so a number 5 in info becomes the string
                // "5" in userData.
                String value = infoObject.getString(key);
                userData.put(key, value);
            }

            Class cls = Class.forName("fuel.FuelNativeActivity");
            Intent notificationIntent = new Intent(context, cls);
            notificationIntent.putExtra("userData", userData);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification(icon, notificationContent, System.currentTimeMillis());
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context, notificationTitle, notificationContent, contentIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 1 keeps push notifications apart from the local ones posted under ID 0, while
            // each new push replaces the last.
            notificationManager.notify(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
