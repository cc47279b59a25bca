/*
 * Replaces NativeActivity.onCreate with a direct call to Activity.onCreate, so none of
 * NativeActivity's own setup runs.
 */
package fuel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's NativeActivity glue under Robolectric, which can't run
 * NativeActivity.onCreate: it casts the class loader to dalvik's BaseDexClassLoader and loads the
 * native entry point. onCreate runs Activity.onCreate alone. Registered in robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject
	private NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
