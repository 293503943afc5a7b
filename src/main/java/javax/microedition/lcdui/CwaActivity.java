/*
 * Android activity that hosts the MIDlet runtime. On creation it kills less important background
 * processes, builds a full-window RelativeLayout root and tunes the Dalvik heap. It then reads
 * device.properties into ResourceLoader's game screen and font sizes, the system properties and
 * the key code map, records the real display size, and loads the manifest if no MIDlet exists yet.
 * Pause and resume go to the shared MIDletManager, and destroying the activity ends the process.
 * Static fields let other code reach the instance, the app context and the root layout.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.emulator.core.KeyConstants;
import com.emulator.core.ResourceLoader;

import dalvik.system.VMRuntime;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.microedition.midlet.MIDletManager;

public class CwaActivity
extends Activity
implements KeyConstants
{
	/**
	 * Holds the first activity constructed; later constructions leave it unchanged, and the static
	 * getters read it.
	 */
	private static CwaActivity instance;
	private static Context appContext;
	public static RelativeLayout rootLayout;
	private static View displayedView;
	private RelativeLayout overlay;
	private DisplayMetrics metrics;
	/**
	 * When true, onCreate adds overlay to rootLayout before rootLayout becomes the content view.
	 */
	private static boolean overlayAttached = false;

	MIDletManager gameRunner;
	private boolean fullscreen;
	
	protected CwaActivity()
	{
		gameRunner = MIDletManager.getInstance();
		fullscreen = false;
		if (instance == null)
		{
			instance = this;
		}
	}
	
	public static CwaActivity getInstance()
    {
        return instance;
    }
	
	/**
	 * Each setting applies only if its key exists, so a missing width, height or font size is
	 * logged and ResourceLoader keeps its earlier value. One catch wraps every step, so the first
	 * bad number stops the rest: a screen.width of "abc" leaves heights, fonts, system properties
	 * and key codes unset.
	 */
	private void applyProperties(Properties props)
	{
		try
		{
			String key;
			if (props.containsKey("screen.fullscreen"))
			{
				fullscreen = Boolean.parseBoolean(props.getProperty("screen.fullscreen"));
			}
			else
			{
				fullscreen = false;
			}
			if (props.containsKey("screen.width"))
			{
				ResourceLoader.screenWidth = Integer.parseInt(props.getProperty("screen.width"));
			} else {
				Log.e("CwaActivity", "j2me game width not found");
			}
			if (props.containsKey("screen.height"))
			{
				ResourceLoader.screenHeight = Integer.parseInt(props.getProperty("screen.height"));
			} else {
				Log.e("CwaActivity", "j2me game height not found");
			}
			if (props.containsKey("font.size.small"))
			{
				ResourceLoader.fontSizes[0] = Integer.parseInt(props.getProperty("font.size.small"));
			} else {
				Log.e("CwaActivity", "font.small is not found");
			}
			if (props.containsKey("font.size.medium"))
			{
				ResourceLoader.fontSizes[1] = Integer.parseInt(props.getProperty("font.size.medium"));
			} else {
				Log.e("CwaActivity", "font.medium is not found");
			}
			if (props.containsKey("font.size.large"))
			{
				ResourceLoader.fontSizes[2] = Integer.parseInt(props.getProperty("font.size.large"));
			} else {
				Log.e("CwaActivity", "font.large is not found");
			}

			// Every entry is also copied into the system properties, so code reading
			// System.getProperty sees the same device settings.
			Iterator names = props.keySet().iterator();
			while (names.hasNext()) {
				String name = (String) names.next();
				System.setProperty(name, props.getProperty(name));
			}
			
			int i, code;
			// Entries key.0 to key.9 fill NUM_0 to NUM_9; values are trimmed, so " 48 " parses as
			// 48.
			for (i = 0; i < 10; ++i)
			{
				key = "key." + i;
				if (props.containsKey(key))
				{
					code = Integer.parseInt(props.getProperty(key).trim());
					keyCodes.put("NUM_" + i, code);
				}
			}
			// Soft and action keys use their own name as the map key, read from properties named
			// key. followed by that name.
			for (i = 0; i < softKeyNames.length; ++i)
			{
				key = "key." + softKeyNames[i];
				if (props.containsKey(key))
				{
					code = Integer.parseInt(props.getProperty(key).trim());
					keyCodes.put(softKeyNames[i], code);
				}
			}
			for (i = 0; i < actionKeyNames.length; ++i)
			{
				key = "key." + actionKeyNames[i];
				if (props.containsKey(key))
				{
					code = Integer.parseInt(props.getProperty(key).trim());
					keyCodes.put(actionKeyNames[i], code);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("CwaActivity", "read device error: " + e.toString());
		}
	}

	/**
	 * Created lazily from instance, so an activity must have been constructed before the first
	 * call.
	 */
	public static Context getAppContext()
	{
		if (appContext == null)
		{
			appContext = instance.getApplicationContext();
		}
		return appContext;
	}

	/**
	 * Only changes which view displayedView refers to; the activity's content view stays as it is.
	 */
	public static void showRootLayout()
	{
		displayedView = rootLayout;
	}

	private void killOtherProcesses()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		int myPid = android.os.Process.myPid();
		ActivityManager.RunningAppProcessInfo procInfo;

		Iterator<ActivityManager.RunningAppProcessInfo> iterator = procList.iterator();
		while (iterator.hasNext())
		{
			procInfo = iterator.next();
			// Importance above IMPORTANCE_SERVICE means a process less important than a service; the
			// own pid is always skipped.
			if (procInfo.pid != myPid && procInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
			{
				android.os.Process.killProcess(procInfo.pid);
			}
		}
	}
	
	/**
	 * A missing file or read error is printed, and the empty or partly loaded Properties is still
	 * returned, so applyProperties then logs the missing keys.
	 */
	private static final Properties readDeviceProperties()
	{
		Properties prop = new Properties();
		try
		{
			InputStream in = ResourceLoader.open("device.properties");
			prop.load(in);
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Shows a yes/no exit prompt; each button's listener is built around this activity.
	 */
	public final void confirmExit()
	{
		new AlertDialog.Builder(this)
	    .setMessage("确认退出？")
	    .setPositiveButton("是", new ExitConfirmListener(this))
	    .setNegativeButton("否", new ExitCancelListener(this))
	    .show();
	}

	// camera and focus keys are swallowed
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs first in onCreate, before this activity allocates its layout and game resources.
		killOtherProcesses();
		
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Sets the minimum heap to 12 * 1024 * 1024 = 12582912 bytes and asks for 75% heap use
		// before growing.
		VMRuntime.getRuntime().setMinimumHeapSize(12*1024*1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must come before the fullscreen check below, because the fullscreen flag is only set
		// from screen.fullscreen here.
		applyProperties(readDeviceProperties());

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The real display size is kept apart from the game's configured screen.width and
		// screen.height.
		ResourceLoader.deviceWidth = metrics.widthPixels;
		ResourceLoader.deviceHeight = metrics.heightPixels;

		if (fullscreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Android accepts window feature requests only before content is set, so this must
			// stay above setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// A recreated activity keeps a MIDlet that already exists instead of loading the manifest
		// again.
		if (gameRunner.getMidlet() == null)
		{
			gameRunner.loadManifest();
		}
		if (overlayAttached)
		{
			rootLayout.addView(overlay);
		}
		setContentView(rootLayout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ending the process on destroy means static fields such as instance and rootLayout start
		// fresh on the next launch.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onLowMemory() {
		// Background processes are killed again before the default low-memory handling runs.
		killOtherProcesses();

		super.onLowMemory();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each activity pause and resume goes straight to the game through MIDletManager.
		gameRunner.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		gameRunner.resume();
	}
}
