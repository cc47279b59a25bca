/*
 * Plays one sound through a MediaPlayer, found first by treating the file name as a URI and then
 * as a raw resource named by its stem. status records which of play, pause or stop was called
 * last, and play uses it to prepare the player again after a stop. Every call catches and prints
 * its own exceptions, and status changes even when the player call failed.
 */
package com.fy;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;

public class FY_DEP_Sound
{

	private MediaPlayer			mediaPlayer;
	FY_DEP_Sound_Status			status;

	/**
	 * getStatus exposes these by ordinal: initial 0, playing 1, pause 2, stop 3; SIZE is only the
	 * count and is never assigned.
	 */
	private enum FY_DEP_Sound_Status
	{
		FY_DEP_SOUND_STATUS_INITIAL,
		FY_DEP_SOUND_STATUS_PLAYING,
		FY_DEP_SOUND_STATUS_PAUSE,
		FY_DEP_SOUND_STATUS_STOP,
		FY_DEP_SOUND_STATUS_SIZE
	}

	public FY_DEP_Sound(Context context, String fileName, String resourcesPackage)
	{
		try
		{
			Uri uri = Uri.parse(fileName);		
			mediaPlayer = MediaPlayer.create(context, uri);
			if (mediaPlayer == null)
			{
				// Fall back to a raw resource named like the file without its extension
				Resources resources = context.getResources();
				// For "jump.ogg" this gives "jump"; a name with no '.' makes substring throw,
				// which leaves mediaPlayer null.
				String pureSoundFile = fileName.substring(0, fileName.lastIndexOf('.'));
				int soundId = resources.getIdentifier(pureSoundFile, "raw", resourcesPackage);
				mediaPlayer = MediaPlayer.create(context, soundId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		status = FY_DEP_Sound_Status.FY_DEP_SOUND_STATUS_INITIAL;
	}

	public void play()
	{
		try
		{
			if (status == FY_DEP_Sound_Status.FY_DEP_SOUND_STATUS_STOP)
			{
				// A stopped MediaPlayer must be prepared again before start, and is then rewound
				// to the beginning.
				mediaPlayer.prepare();
	
				mediaPlayer.seekTo(0);
			}
			mediaPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		status = FY_DEP_Sound_Status.FY_DEP_SOUND_STATUS_PLAYING;
	}

	public void pause()
	{
		try
		{
			mediaPlayer.pause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		status = FY_DEP_Sound_Status.FY_DEP_SOUND_STATUS_PAUSE;
	}

	public void stop()
	{
		try
		{
			mediaPlayer.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		status = FY_DEP_Sound_Status.FY_DEP_SOUND_STATUS_STOP;
	}

	public void unload()
	{
		try
		{
			mediaPlayer.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// After unload, every other call hits a null player, throws, and only prints the
		// exception.
		mediaPlayer = null;
	}

	public void setLoop(boolean loop)
	{
		try
		{
			mediaPlayer.setLooping(loop);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setGain(float gain)
	{
		try
		{
			mediaPlayer.setVolume(gain, gain);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getStatus()
	{
		return status.ordinal();
	}

}
