package javax.microedition.media.audio;

import android.content.Context;
import android.media.AudioManager;

import javax.microedition.lcdui.CwaActivity;

public final class VolumeControl
{
	private boolean muted;
	private int step;
	private int maxVolume;
	private AudioManager audioManager;

	
	public VolumeControl()
	{
		muted = false;
		step = 0;
		audioManager = (AudioManager) CwaActivity.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public final int setVolume(int level)
	{
		if (level < 0)
		{
			level = 0;
		}
		else if (level > 100)
		{
			level = 100;
		}
		// Maps 0..100 onto stream steps 0..maxVolume.
		int vol = level * maxVolume / 100;
		// While muted, the stored step and the stream both stay as they are.
		if (!muted)
		{
			step = vol;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_VIBRATE);
		}
		// Returns the clamped 0..100 value, not the stream step.
		return level;
	}
}
