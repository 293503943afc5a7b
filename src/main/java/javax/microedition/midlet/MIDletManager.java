/*
 * Reads the app manifest, collecting MIDlet-<n> entries as name-to-class pairs and other lines as
 * attributes; when exactly one MIDlet is listed and autoStart is set, it loads that class by
 * reflection and calls startApp. One shared instance holds the running MIDlet with its paused and
 * destroyed flags. Pause and resume forward to the display controller only on a real change of
 * state, and destroy calls destroyApp at most once per start while clearing both maps every time.
 */
package javax.microedition.midlet;

import android.util.Log;

import com.emulator.core.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.DisplayController;

public final class MIDletManager
{
	private static MIDletManager instance = null;
	private MIDletBase midlet = null;
	private boolean autoStart = true;
	private boolean paused = false;
	private boolean destroyed = true;
	private String midletClassName = null;
	/**
	 * LinkedHashMap keeps manifest order; a repeated MIDlet name keeps the last class seen.
	 */
	private Map midlets = new LinkedHashMap();
	private Map manifestAttributes = new LinkedHashMap();

	private MIDletManager()
	{
	}

	public static final MIDletManager getInstance()
	{
		if (instance == null)
			instance = new MIDletManager();
		return instance;
	}

	public final void loadManifest()
	{
		try
		{
			InputStream is = ResourceLoader.open("META-INF/MANIFEST.MF");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String line;
			for (;;)
			{
				line = reader.readLine();
				if (line == null)
					break;
				line = line.trim();
				// Lines without a colon, such as blank ones, are skipped; the value is everything
				// after the first colon.
				int separator = line.indexOf(':');
				if (separator >= 0)
				{
					String name = line.substring(0, separator).trim();
					String value = line.substring(separator + 1).trim();
					Pattern pattern = Pattern
							.compile("\\bMIDlet-\\d");
					Matcher matcher = pattern.matcher(line);
					// The pattern is searched in the whole line, so "MIDlet-1: Game, /icon.png,
					// com.x.Main" maps Game to com.x.Main, while "MIDlet-Name: Game" becomes an
					// attribute.
					if (matcher.find())
					{
						// "MIDlet-<n>" entries map the MIDlet name (first field) to its class (last field)
						separator = value.indexOf(',');
						int lastComma = value.lastIndexOf(',');
						// A MIDlet entry without a comma is logged and dropped, not kept as an
						// attribute.
						if (separator >= 0 && lastComma >= 0)
						{
							String midletName = value.substring(0, separator).trim();
							String className = value.substring(lastComma + 1)
									.trim();
							midlets.put(midletName, className);
							continue;
						}
						Log.e("MIDletManager", "midlet not found");
					}
					else
						manifestAttributes.put(name, value);
				}
			}
			reader.close();
			if (midlets.isEmpty())
				Log.e("MIDletManager", "midlet not found");
			else
			{
				// With two or more MIDlets listed, none is chosen or started.
				if (midlets.size() == 1)
				{
					midletClassName = (String) midlets.values().toArray()[0];
					if (autoStart)
						startMIDlet(midletClassName);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void startMIDlet(String className)
	{
		try
		{
			Class midletClass = Class.forName(className);
			// newInstance needs a public no-argument constructor; any failure in loading, creating
			// or starting is only printed.
			midlet = (MIDletBase) midletClass.newInstance();
			destroyed = false;
			if (midlet != null)
				midlet.startApp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void destroy()
	{
		// The destroyed flag makes a repeated destroy skip destroyApp, while the maps are cleared
		// on every call.
		if (midlet != null && !destroyed)
		{
			destroyed = true;
			try
			{
				midlet.destroyApp();
			}
			catch (ManagerException e)
			{
				e.printStackTrace();
			}
		}
		manifestAttributes.clear();
		midlets.clear();
	}

	public final void pause()
	{
		if (midlet != null && !paused)
		{
			paused = true;
			DisplayController.getInstance().pause();
		}
	}

	public final void resume()
	{
		if (midlet != null && paused)
		{
			paused = false;
			DisplayController.getInstance().resume();
		}
	}

	public final MIDletBase getMidlet()
	{
		return midlet;
	}
}
