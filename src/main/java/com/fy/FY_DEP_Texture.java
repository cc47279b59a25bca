/*
 * Loads bitmaps, first from a file path and then from a drawable resource named by the file's
 * stem. The other helpers wrap Bitmap calls so that a failure prints and yields 0 instead of
 * throwing.
 */
package com.fy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FY_DEP_Texture
{



    public static Bitmap loadImage(Context context, String textureFileName, String resourcesPackage)
    {
    	Bitmap bitmap = loadImageFromExternalStorage(textureFileName);
    	if(bitmap==null)
    	{
    		bitmap = loadImageFromResources(context, textureFileName, resourcesPackage);
    	}

		return bitmap;
	}

	public static Bitmap loadImageFromExternalStorage(String fileName)
    {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the decoded image at the file's own pixel size, with no density scaling.
		options.inScaled = false;
		// Returns null when the file can't be read or decoded, which sends loadImage on to the
		// resource fallback.
		return BitmapFactory.decodeFile(fileName, options);
	}
	
	private static Bitmap loadImageFromResources(Context context, String textureFileName, String resourcesPackage)
    {
		System.out.println("loadImageFromResources");
		Bitmap bitmap = null;
    	
		if (context != null)
		{
			System.out.println("context: " + context);
			Resources resources = context.getResources();
			System.out.println("res:" + resources );
			// "hero.png" becomes "hero"; a name without '.' makes substring throw, and neither
			// this method nor loadImage catches it.
			String pureFileName = textureFileName.substring(0, textureFileName.lastIndexOf('.'));
			System.out.println("noExtensionName: " + pureFileName);
			int resourceId = resources.getIdentifier(pureFileName, "drawable", resourcesPackage);
			System.out.println("id: " + resourceId);
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
			System.out.println("bitmap: " + bitmap);
		}
		return bitmap;
	}

	public static int getWidth(Bitmap bmp)
	{
		int width = 0;
		
		try
		{
			width = bmp.getWidth();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return width;
	}

	public static int getHeight(Bitmap bmp)
	{
		int height = 0;
		try
		{
			height = bmp.getHeight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return height;
	}

	public static void getPixels(Bitmap bmp, int pixels[])
	{
		try
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			// Rows are copied with stride width from offset 0, so pixels needs at least width *
			// height entries; a 4x3 bitmap fills 12.
			bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		}
		catch (Exception e)
		{
			// On failure the whole array is zeroed, so the caller reads fully transparent pixels
			// rather than stale data.
			if (pixels != null)
			{
				for (int i = 0; i < pixels.length; i++)
				{
					pixels[i] = 0;
				}
			}
			e.printStackTrace();
		}
	}

	public static void close(Bitmap bmp)
	{
		try
		{
			bmp.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
