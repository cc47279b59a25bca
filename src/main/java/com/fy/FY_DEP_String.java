/*
 * Looks up a string resource by name in the given package, returning null when context is null or
 * no such name exists, since getString then throws.
 */
package com.fy;

import android.content.Context;
import android.content.res.Resources;

public class FY_DEP_String
{

	public static String load(Context context, String key, String resourcesPackage)
	{
		String value = null;

		try
		{
			if (context != null)
			{
				Resources resources = context.getResources();
				int valueId = resources.getIdentifier(key, "string", resourcesPackage);
				value = resources.getString(valueId);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value;
	}

}
