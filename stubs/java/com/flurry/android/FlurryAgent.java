/*
 * A static facade whose calls all funnel into one private logger, controlled by two mutable static
 * settings.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which no registry serves and which is not rebuilt
 * here. Nothing is sent anywhere: each session and event is written to android.util.Log under the
 * tag FlurryAgent, at the level set by setLogLevel, and nothing while setLogEnabled(false) holds.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private static boolean logEnabled = true;
	private static int logLevel = Log.INFO;

	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		log("session started, key " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		log("session ended");
	}

	public static void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	public static void setLogLevel(int level)
	{
		logLevel = level;
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		log("event " + eventName + " " + parameters);
	}

	private static void log(String message)
	{
		if (logEnabled)
		{
			Log.println(logLevel, TAG, message);
		}
	}
}
