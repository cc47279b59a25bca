/*
 * Calls the engine's Java helpers for strings, textures, fonts and sounds in the way the engine
 * calls them, with a launched activity as the context, and checks their results against the
 * platform's own classes. Each helper is also given a missing input to show what it returns
 * instead of failing.
 */
package com.fy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fuel.FuelNativeActivityTest;

/**
 * The engine's helpers, called as the engine calls them, with the activity as context.
 */
@RunWith(RobolectricTestRunner.class)
public class FY_DEPTest
{
	/**
	 * Passed as the package argument that the string, texture and sound helpers take.
	 */
	private static final String PACKAGE = "com.ralnotra.happymealgames";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so every test gets a freshly launched activity.
	 */
	private final Activity activity = FuelNativeActivityTest.launch().get();

	@Test
	public void stringsLoadByKey()
	{
		// A known key returns the resource's text, and an unknown key returns null rather than
		// throwing.
		assertEquals("Game", FY_DEP_String.load(activity, "app_name", PACKAGE));
		assertNull(FY_DEP_String.load(activity, "no_such_key", PACKAGE));
	}

	@Test
	public void texturesLoadFromFilesAndDrawables() throws Exception
	{
		// Six colours make a 3 by 2 image in row order, so getPixels must return them in this
		// exact order.
		int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0x80ffffff, 0xff000000, 0xffffff00 };
		File file = folder.newFile("tile.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so every pixel, alpha included, must survive the round trip through the
		// file.
		Bitmap.createBitmap(colours, 3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Bitmap tile = FY_DEP_Texture.loadImage(activity, file.getPath(), PACKAGE);
		assertEquals(3, FY_DEP_Texture.getWidth(tile));
		assertEquals(2, FY_DEP_Texture.getHeight(tile));
		int[] pixels = new int[6];
		FY_DEP_Texture.getPixels(tile, pixels);
		assertArrayEquals(colours, pixels);
		// close recycles the bitmap, which the next line checks.
		FY_DEP_Texture.close(tile);
		assertTrue(tile.isRecycled());

		// A bare name that is not a file on disk still loads, and it gives the bundled 48 by 48
		// icon.
		Bitmap icon = FY_DEP_Texture.loadImage(activity, "icon.png", PACKAGE);
		assertEquals(48, FY_DEP_Texture.getWidth(icon));
		assertEquals(48, FY_DEP_Texture.getHeight(icon));
		pixels = new int[48 * 48];
		FY_DEP_Texture.getPixels(icon, pixels);
		// The corner pixel is fully zero, and index 24 * 48 + 24 = 1176 is the centre pixel.
		assertEquals(0, pixels[0]);
		assertEquals(0xff2196f3, pixels[24 * 48 + 24]);

		// A missing image gives null, and the size getters then answer 0 instead of throwing.
		Bitmap missing = FY_DEP_Texture.loadImage(activity, "missing.png", PACKAGE);
		assertNull(missing);
		assertEquals(0, FY_DEP_Texture.getWidth(missing));
		assertEquals(0, FY_DEP_Texture.getHeight(missing));
		// pixels still holds the icon here, so the all-zero check shows that getPixels clears the
		// array for a null bitmap.
		FY_DEP_Texture.getPixels(missing, pixels);
		assertArrayEquals(new int[48 * 48], pixels);
	}

	@Test
	public void fontsMeasureAndDrawWithTheFontFromAssets()
	{
		Paint reference = new Paint();
		// The path is resolved from the test's working directory and has to reach the same font
		// file the helper loads from assets.
		reference.setTypeface(Typeface.createFromFile("../src/main/assets/DejaVuSans.ttf"));
		reference.setTextSize(24);
		reference.setAntiAlias(true);

		FY_DEP_Font font = new FY_DEP_Font(activity, "DejaVuSans.ttf", 24);
		// Width and line height must match a Paint set up with the same font, size and
		// anti-aliasing.
		assertEquals(reference.measureText("Hello"), font.getWidth("Hello"), 0.001f);
		assertEquals(reference.getFontSpacing(), font.getHeight(), 0.001f);
		Paint.FontMetrics metrics = reference.getFontMetrics();
		assertArrayEquals(new float[] { 24, metrics.ascent, metrics.bottom, metrics.descent, metrics.leading, metrics.top },
				new float[] { font.getTextSize(), font.getFontMetricsAscent(), font.getFontMetricsBottom(), font.getFontMetricsDescent(),
						font.getFontMetricsLeading(), font.getFontMetricsTop() }, 0.001f);

		Bitmap text = font.createBitmapWithText("Hello");
		// The text bitmap's size is the measured width and height cut down to whole pixels.
		assertEquals((int) font.getWidth("Hello"), text.getWidth());
		assertEquals((int) font.getHeight(), text.getHeight());
		int[] pixels = new int[text.getWidth() * text.getHeight()];
		text.getPixels(pixels, 0, text.getWidth(), 0, 0, text.getWidth(), text.getHeight());
		int lit = 0;
		for (int pixel : pixels)
		{
			// Only opaque white pixels are counted, so more than 20 shows the text was drawn in
			// white.
			lit += (pixel == 0xffffffff) ? 1 : 0;
		}
		assertTrue(lit > 20);

		// A font that cannot be found still keeps the requested size.
		FY_DEP_Font missing = new FY_DEP_Font(activity, "NoSuchFont.ttf", 24);
		assertEquals(24, missing.getTextSize(), 0);
	}

	@Test
	public void soundsPlayPauseStopAndPlayAgain() throws Exception
	{
		// The file is empty; registering a 1000 ms media info for its data source is what lets the
		// player prepare it.
		String path = folder.newFile("jump.ogg").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] created = new MediaPlayer[1];
		// The listener captures the MediaPlayer that the sound creates, so its state can be
		// checked through its shadow.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);

		FY_DEP_Sound sound = new FY_DEP_Sound(activity, path, PACKAGE);
		ShadowMediaPlayer player = shadowOf(created[0]);
		// Status codes seen here: 0 after loading, 1 playing, 2 paused, 3 stopped.
		assertEquals(0, sound.getStatus());
		sound.play();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1, sound.getStatus());
		sound.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(2, sound.getStatus());
		sound.stop();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		assertEquals(3, sound.getStatus());
		// Playing again after stop must reach STARTED, so the helper has to bring the stopped
		// player back into a playable state.
		sound.play();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1, sound.getStatus());

		sound.setLoop(true);
		sound.setGain(0.25f);
		assertTrue(created[0].isLooping());
		// One gain value sets both the left and right volume.
		assertEquals(0.25f, player.getLeftVolume(), 0);
		assertEquals(0.25f, player.getRightVolume(), 0);
		sound.unload();
		// unload releases the player, which leaves it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		// A source with nothing registered still accepts calls without throwing, and reports
		// playing after play.
		FY_DEP_Sound silent = new FY_DEP_Sound(activity, "nothing", PACKAGE);
		silent.play();
		silent.setGain(1);
		assertEquals(1, silent.getStatus());
	}
}
