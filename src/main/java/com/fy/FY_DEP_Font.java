/*
 * Measures and renders text in one typeface loaded from an app asset at a fixed size. Every query
 * builds a fresh Paint through getPaint with the same typeface, size, white color and
 * antialiasing, so widths, spacing, metrics and the drawn bitmap all agree. Failures are printed
 * and become 0 or a null bitmap instead of exceptions.
 */
package com.fy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class FY_DEP_Font
{

	private Typeface		font;
	private float			fontSize;

	public FY_DEP_Font(Context context, String fontFileName, float fontSize)
	{
		// Set first, so that when the asset can't be loaded the text keeps its size in the default
		// typeface, as font stays null.
		this.fontSize = fontSize;
		try
		{
			font = Typeface.createFromAsset(context.getAssets(), fontFileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public float getWidth(String text)
	{
		float width = 0;
		try
		{
			Paint paint = getPaint();
			width = paint.measureText(text);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		return width;
	}

	public float getHeight()
	{
		float height = 0;
		try
		{
			Paint paint = getPaint();
			// Font spacing is the recommended distance from one line's baseline to the next, so it
			// covers both the ascent and the descent of a line.
			height = paint.getFontSpacing();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return height;
	}

	public Bitmap createBitmapWithText(String text)
	{
		Bitmap bitmap = null;
		try
		{
			// Both sizes are at least 1 because createBitmap rejects zero, as for an empty string
			// of width 0; fractional widths are truncated, so 37.6 gives 37 pixels.
			bitmap = Bitmap.createBitmap((int) Math.max(1, getWidth(text)), (int) Math.max(1, getHeight()),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = getPaint();
			// Ascent is negative, so an ascent of -18 puts the baseline at y = 18 and the tallest
			// glyphs start on the top row.
			canvas.drawText(text, 0, -paint.ascent(), paint);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		return bitmap;
	}

	public float getFontMetricsAscent()
	{
		return getPaint().getFontMetrics().ascent;
	}

	public float getFontMetricsBottom()
	{
		return getPaint().getFontMetrics().bottom;
	}

	public float getFontMetricsDescent()
	{
		return getPaint().getFontMetrics().descent;
	}

	public float getFontMetricsLeading()
	{
		return getPaint().getFontMetrics().leading;
	}

	public float getFontMetricsTop()
	{
		return getPaint().getFontMetrics().top;
	}

	public float getTextSize()
	{
		return getPaint().getTextSize();
	}

	private Paint getPaint()
	{
		Paint paint = new Paint();
		paint.setTypeface(font);
		paint.setTextSize(fontSize);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		return paint;
	}
}
