/*
 * Hosts the native engine in a NativeActivity and bridges Android input, local notifications and
 * analytics to it. Class initialization loads the native libraries that back the native methods
 * declared below. Key events reach _handleKeyEvent either through dispatchKeyEvent, which also
 * records the identity of the last four, or through handleNativeKeyEvent, which drops any event
 * matching a recorded one; _handleKeyEvent turns them into typed characters or a delete.
 * scheduleAlarm sets a broadcast alarm carrying a notification's text and user info, and
 * onNewIntent passes that user info back to the engine. onStart and onStop bracket an analytics
 * session.
 */
package fuel;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;

import fuel.fy_libraries.fy_notification.FY_Notification_BroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuelNativeActivity extends NativeActivity{
	
	
    /**
     * Libraries load in this order when the class is initialized; if one is missing, loadLibrary
     * throws UnsatisfiedLinkError, the rest are skipped and the class fails to initialize.
     */
    static
    {
    	System.out.println("[not FY_Log] [FuelNativeActivity.java] Begin loading libraries");
    	System.out.println("[not FY_Log] [FuelNativeActivity.java] iconv");
        System.loadLibrary("iconv");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] Zip");
        System.loadLibrary("Zip");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] zbarjni");
        System.loadLibrary("zbarjni");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] Jansson");
        System.loadLibrary("Jansson");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] QCAR");
        System.loadLibrary("QCAR");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] box2d");
        System.loadLibrary("Box2D");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] freetype2-static");
        System.loadLibrary("freetype2-static");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_Libraries");
        System.loadLibrary("FY_Libraries");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Android");
        System.loadLibrary("FY_DEP_Android");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Constants");
        System.loadLibrary("FY_DEP_Constants");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Math");
        System.loadLibrary("FY_DEP_Math");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Util");
        System.loadLibrary("FY_DEP_Util");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Graphics");
        System.loadLibrary("FY_DEP_Graphics");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_String");
        System.loadLibrary("FY_DEP_String");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_File");
        System.loadLibrary("FY_DEP_File");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Texture");
        System.loadLibrary("FY_DEP_Texture");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Touch");
        System.loadLibrary("FY_DEP_Touch");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Font");
        System.loadLibrary("FY_DEP_Font");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Animation");
        System.loadLibrary("FY_DEP_Animation");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Sound");
        System.loadLibrary("FY_DEP_Sound");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_LifeCycle");
        System.loadLibrary("FY_DEP_LifeCycle");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_ServerRequests");
        System.loadLibrary("FY_DEP_ServerRequests");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_SensorsManager");
        System.loadLibrary("FY_DEP_SensorsManager");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Accelerometer");
        System.loadLibrary("FY_DEP_Accelerometer");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] FY_DEP_Analytics");
        System.loadLibrary("FY_DEP_Analytics");
      	System.out.println("[not FY_Log] [FuelNativeActivity.java] Done loading libraries");
    }   
    
    /**
     * Size of the window of recently dispatched events; dispatchKeyEvent drops the oldest before
     * adding, so the list never holds more than four.
     */
    private static final int RECENT_EVENT_SIZE = 4;
    private List<KeyEventDetails> recentlyHandled = new ArrayList<KeyEventDetails>(RECENT_EVENT_SIZE);
    

    public void handleNativeKeyEvent(final long downTime, final long eventTime, final int action, final int code, final int repeat,
            final int metaState, final int deviceId, final int scanCode, final int flags, final int source)
    {
    	try
    	{
	        // Loop through the recent events - if you can find the same event that we want to handle
	        // again, just ignore it.
	        for (KeyEventDetails event : recentlyHandled)
	        {
	            // Only device, source, key code and scan code are compared, not action or time, so
	            // a key-up that matches a recorded key-down is dropped too; once 'A' from device 3
	            // has been dispatched, four newer dispatches must happen before this method
	            // accepts 'A' from device 3 again.
	            if ((deviceId == event.deviceId) && (source == event.source) && (code == event.keyCode) && (scanCode == event.scanCode))
	            {
	                return;
	            }
	        }
	     
	        // The rebuilt KeyEvent carries every field the caller passed, so _handleKeyEvent
	        // treats it like a dispatched event.
	        _handleKeyEvent(new KeyEvent(downTime, eventTime, action, code, repeat, metaState, deviceId, scanCode, flags, source));
    	}
    	catch(Exception e)
    	{
    		System.out.println("[not FY_Log] " + "Exception: " + e);
    	}
    }

    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Grab the necessary information about the key event
        if (recentlyHandled.size() == RECENT_EVENT_SIZE)
        {
            recentlyHandled.remove(0);
        }
        KeyEventDetails d = new KeyEventDetails();
        d.deviceId = event.getDeviceId();
        d.source = event.getSource();
        d.keyCode = event.getKeyCode();
        d.scanCode = event.getScanCode();
        recentlyHandled.add(d);

        _handleKeyEvent(event);
        // Returning super's result keeps the activity's default handling of each key after the
        // engine has seen it.
        return super.dispatchKeyEvent(event);
    }

    private void _handleKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // ACTION_MULTIPLE with an unknown key code carries a whole string of characters rather
        // than one key, read with getCharacters.
        if ((action == KeyEvent.ACTION_MULTIPLE) && (keyCode == KeyEvent.KEYCODE_UNKNOWN))
        {
            receivedCharacters(event.getCharacters());
        }
        else if (action == KeyEvent.ACTION_UP)
        {
            // Characters are sent only on key release, so a held key yields one character;
            // getUnicodeChar is 0 for keys with no printable character, such as backspace.
            int unicodeKey = event.getUnicodeChar();
            if (unicodeKey != 0)
            {
                // toChars returns one or two chars, so a code point beyond the 16-bit range
                // arrives as a surrogate pair.
                receivedCharacters(new String(Character.toChars(unicodeKey)));
            }
            else if (keyCode == KeyEvent.KEYCODE_DEL)
            {
            	receivedDelete();
            }
        }
    }

	public int getKeyboardHeight()
	{
		View root = getWindow().getDecorView();
		Rect r = new Rect();
		root.getWindowVisibleDisplayFrame(r);
		// Counts the part of the root view outside the visible frame: a 1920-pixel root with a
		// visible frame from 0 to 1100 gives 820, and any system bar outside the frame is counted
		// as well.
		return root.getRootView().getHeight() - (r.bottom - r.top);
	}   
    
    public boolean isHardKeyboardHidden()
    {
    	Configuration configuration = getResources().getConfiguration();
    	// This and isHardKeyboardVisible both return false when the state is undefined, so they
    	// are not exact opposites.
    	return configuration != null && configuration.hardKeyboardHidden ==Configuration.HARDKEYBOARDHIDDEN_YES;
    }
    
    public boolean isHardKeyboardVisible()
    {
    	Configuration configuration = getResources().getConfiguration();
    	return configuration != null && configuration.hardKeyboardHidden ==Configuration.HARDKEYBOARDHIDDEN_NO;
   	
    }
    
    /**
     * Holds only the fields handleNativeKeyEvent compares, which is why action and timing play no
     * part in matching.
     */
    private class KeyEventDetails
    {
        public int deviceId;
        public int source;
        public int keyCode;
        public int scanCode;

        public KeyEventDetails()
        {
        }
    }
    /**
     * Implemented in the loaded native libraries; _handleKeyEvent calls these with typed text and
     * for backspace.
     */
    private native void receivedCharacters(String chars);
    private native void receivedDelete();

    
    /**
     * A tapped notification reopens this activity with its user info, which is handed to the
     * engine. setIntent is never called, so getIntent keeps returning the intent that started the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        HashMap<String, String> userInfo = (HashMap<String, String>) intent.getSerializableExtra("userData");
        // Intents without a userData extra are ignored.
        if (userInfo != null)
        {
            receivedLocalNotification(userInfo);
        }
    }
    
    /**
     * Alarms at different times get different request codes, so each one fires.
     */
    public void scheduleAlarm(long timeInMillis, String notificationTitle, String notificationContent, HashMap<String, String> userInfo)
    {
        Intent intent = new Intent(this, FY_Notification_BroadcastReceiver.class);
        // Besides the user info, the alarm's intent carries the app icon, this activity's class
        // name and the notification text.
        intent.putExtra("icon", getApplicationInfo().icon);
        intent.putExtra("class", getClass().getName());
        intent.putExtra("notificationTitle", notificationTitle);
        intent.putExtra("notificationContent", notificationContent);
        intent.putExtra("userData", userInfo);
        // With FLAG_UPDATE_CURRENT, a second call for the same time reuses the pending intent with
        // the new extras, and set then replaces the earlier alarm, so only the last notification
        // for that time fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) timeInMillis, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP reads timeInMillis as wall-clock milliseconds since the epoch and wakes the
        // device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }
    
    /**
     * Receives the user info of a notification that reopened the activity.
     */
    private native void receivedLocalNotification(HashMap<String, String> userInfo);
    
    
    @Override
    protected void onStart()
    {
       super.onStart();
       // Starts the analytics session each time the activity becomes visible, with verbose
       // logging; onStop ends it.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       FlurryAgent.setLogEnabled(true);
       FlurryAgent.setLogLevel(Log.VERBOSE);
    }
 
    @Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    public void flurryLogEvent(String eventName, Map<String, String> parameters)
    {
        FlurryAgent.logEvent(eventName, parameters);
    }
}
