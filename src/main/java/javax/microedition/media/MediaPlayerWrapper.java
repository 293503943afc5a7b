/*
 * Wraps an Android MediaPlayer behind an integer state ladder, so start() moves through setting
 * the source and preparing as needed and each step runs at most once. Player failures become
 * PlayerException. The wrapper listens for its own player's completions and counts them against
 * loopCount to decide when looping ends.
 */
package javax.microedition.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.emulator.core.ResourceLoader;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public final class MediaPlayerWrapper
implements MediaPlayer.OnCompletionListener
{
	private MediaPlayer player;
	private Vector queue;
	private String dataPath;
	private String contentType;
	private int loopCount;
	private int completionCount;
	// 100 new, 200 source set, 300 prepared, 400 started, 0 released
	private int state;

	public MediaPlayerWrapper()
	{
		state = 100;
		player = new MediaPlayer();
		queue = new Vector();
		player.setOnCompletionListener(this);
		player.setLooping(false);
		dataPath = null;
		contentType = null;
	}
	
	private final void drainQueue()
	{
		// walks the queued entries without acting on them
		Iterator i = queue.iterator();
		while (i.hasNext())
		{
			i.next();
		}
	}

	/**
	 * Call setDataPath first. A file source uses the path directly; otherwise the path opens a
	 * packaged asset, and its offset and length limit playback to that asset's bytes.
	 */
	public final void prepareSource() throws PlayerException
	{
		if (state < 200)
		{
			try
			{
				if (MediaSource.isFileSource())
				{
					player.setDataSource(dataPath);
				}
				else
				{
					AssetFileDescriptor fd = ResourceLoader.assets.openFd(dataPath);
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					fd.close();
				}
			}
			catch (IOException e)
			{
				throw new PlayerException();
			}
			state = 200;
		}
	}

	public final void setDataPath(String path)
	{
		dataPath = path;
	}

	public final void prepare() throws PlayerException
	{
		if (state < 300)
		{
			if (state < 200)
			{
				prepareSource();
			}
			try
			{
				player.prepare();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				throw new PlayerException();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new PlayerException();
			}
			// The state becomes 300 only when prepare succeeded; a failure is printed and thrown.
			state = 300;
		}
	}

	public final void setContentType(String type)
	{
		contentType = type;
	}

	public final void start() throws PlayerException
	{
		if (state < 400)
		{
			if (state < 200)
			{
				prepareSource();
			}
			if (state < 300)
			{
				prepare();
			}
			if(state == 200 || state == 300)
			{
				// The completion count restarts on each start, so loop limits count from this
				// playback.
				completionCount = 0;
				try
				{
					player.start();
				}
				catch (IllegalStateException e)
				{
					e.getMessage();
					drainQueue();
					throw new PlayerException();
				}
				drainQueue();
				state = 400;
			}
		}
	}

	public final void pause() throws PlayerException
	{
		if (state >= 400)
		{
			try
			{
				player.pause();
			}
			catch (IllegalStateException e)
			{
				e.getMessage();
				drainQueue();
				throw new PlayerException();
			}
			drainQueue();
			// Dropping back to 300 lets a later start() call player.start again without
			// re-preparing.
			state = 300;
		}
	}

	public final void release()
	{
		if (player != null)
		{
			if (state == 400)
			{
				drainQueue();
				player.stop();
			}
			player.release();
			drainQueue();
			state = 0;
		}
	}

	/**
	 * A loopCount of -1 means endless looping, which onCompletion never turns off; it throws once
	 * playback has started.
	 */
	public final void enableLoop()
	{
		if (state == 400)
		{
			throw new IllegalStateException("player is close");
		}
		player.setLooping(true);
		loopCount = -1;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		// Completions from other players are ignored. With loopCount 2, the second completion
		// turns looping off, so the current pass ends playback.
		if (mp == player)
		{
			completionCount++;
			if (completionCount >= loopCount && loopCount != -1)
			{
				mp.setLooping(false);
				drainQueue();
			}
		}
	}
}
