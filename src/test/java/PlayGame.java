import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivofen.xysj;
import com.game.level.AndroidHost;
import com.game.level.GameDriver;

import java.time.Duration;

import javax.microedition.J2meTestRunner;
import javax.microedition.midlet.MIDletManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the game as Android would and plays the script in the system property "play"
 * (see README.md): wait:N, key:NAME, hold:NAME:N, tap:X:Y, drag:X1:Y1:X2:Y2, shot:NAME, restart.
 * Not named like a test, so plain "mvn test" skips it.
 */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PlayGame
{
	private Activity activity;
	/** Routes the activities the game starts (the payment screen, the pay tool and its installer). */
	private AndroidHost host;

	@Test
	public void play() throws Exception
	{
		ShadowLog.stream = System.out;
		String script = System.getProperty("play");
		if (script == null || script.trim().length() == 0)
			script = "wait:20,shot:start";
		GameDriver.hostMedia();
		start();
		log("activity started: " + activity.getClass().getName() + ", screen "
				+ System.getProperty("screen.width") + "x" + System.getProperty("screen.height")
				+ " from device.properties");
		Object midlet = MIDletManager.getInstance().getMidlet();
		log("MIDlet loaded: " + (midlet == null ? "none" : midlet.getClass().getName()));
		for (String step : script.split(","))
		{
			// Checked before each step, so after a confirmed exit the rest of the script is
			// skipped.
			if (activity.isFinishing())
			{
				log("activity finished (exit); stopping before " + step);
				break;
			}
			// Steps are split on "," and arguments on ":", so no name can hold either.
			String[] a = step.trim().split(":");
			switch (a[0])
			{
				case "wait":
					frames(Integer.parseInt(a[1]));
					break;
				case "key":
					key(a[1], 1);
					break;
				case "hold":
					key(a[1], Integer.parseInt(a[2]));
					break;
				case "tap":
					// A tap is a drag that ends where it starts, so no moves are sent.
					touch(num(a, 1), num(a, 2), num(a, 1), num(a, 2));
					break;
				case "drag":
					touch(num(a, 1), num(a, 2), num(a, 3), num(a, 4));
					break;
				case "shot":
					shot(a[1]);
					break;
				case "restart":
					// Robolectric deletes the app's files when a run ends: a restart keeps them
					GameDriver.endProcess();
					start();
					log("activity started again, app files kept");
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		log("activity finishing: " + activity.isFinishing());
	}

	/**
	 * Builds the launcher as Android would, then lets the game thread run (held before its first
	 * frame during the build, which takes a device a few ms) for one frame.
	 */
	private void start() throws Exception
	{
		host = new AndroidHost(Robolectric.buildActivity(xysj.class).setup());
		activity = host.top();
		// Clears the redraw requests of the build, so the next frames() counts only the game's
		// own.
		redrawn(activity.getWindow().getDecorView());
		GameDriver.runGame();
		frames(1);
	}

	private static int num(String[] a, int i)
	{
		return Integer.parseInt(a[i]);
	}

	private static void log(String s)
	{
		System.out.println("PlayGame: " + s);
	}

	/**
	 * Runs the main looper in steps of 10 ms, of real time and of its clock alike (the game thread
	 * paces its frames by that clock), until the game has shown n more frames: each frame asks the
	 * game's view to be redrawn. Stops early when the launcher finishes or no frame comes for 10 s.
	 */
	private void frames(int n) throws Exception
	{
		long last = System.nanoTime();
		for (int shown = 0; shown < n && !activity.isFinishing(); )
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Lets the host take over any activity the game started before the next look.
			host.route();
			if (redrawn(activity.getWindow().getDecorView()))
			{
				shown++;
				last = System.nanoTime();
			}
			else if (System.nanoTime() - last > 10_000_000_000L)
			{
				log("no frame for 10 s; the game thread has stopped");
				return;
			}
		}
	}

	/** Whether a view of the tree has asked to be redrawn since the last look. */
	private static boolean redrawn(View v)
	{
		ShadowView s = shadowOf(v);
		boolean asked = s.wasInvalidated();
		s.clearWasInvalidated();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			asked |= redrawn(((ViewGroup) v).getChildAt(i));
		return asked;
	}

	/** The dialog Android would deliver input to, if one is showing over the activity. */
	private static Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Key down, n frames, key up, one frame; NAME is the KeyEvent.KEYCODE_ suffix (DPAD_UP, 5, BACK...). */
	private void key(String name, int n) throws Exception
	{
		// Unknown names throw NoSuchFieldException; "DPAD_UP" reads KeyEvent.KEYCODE_DPAD_UP.
		int code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
		long t = SystemClock.uptimeMillis();
		sendKey(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		frames(n);
		// Same down time t as the key-down, so both belong to one press.
		sendKey(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		frames(1);
	}

	private void sendKey(KeyEvent e)
	{
		Dialog d = dialog();
		if (d != null)
			d.dispatchKeyEvent(e);
		else
			host.top().dispatchKeyEvent(e);
	}

	/** Down at (x1,y1), moves to (x2,y2) over four frames, up; screen coordinates. */
	private void touch(int x1, int y1, int x2, int y2) throws Exception
	{
		long t = SystemClock.uptimeMillis();
		sendTouch(t, MotionEvent.ACTION_DOWN, x1, y1);
		frames(1);
		if (x1 != x2 || y1 != y2)
		{
			for (int i = 1; i <= 4; i++)
			{
				// From 0,0 to 100,40 the moves go to 25,10, 50,20, 75,30 and 100,40.
				sendTouch(t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
				frames(1);
			}
		}
		sendTouch(t, MotionEvent.ACTION_UP, x2, y2);
		frames(1);
	}

	private void sendTouch(long down, int action, int x, int y)
	{
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		Dialog d = dialog();
		if (d != null)
		{
			View v = d.getWindow().getDecorView();
			// Turns screen coordinates into the dialog's: 640 wide with a 400-wide dialog gives
			// left 120, so x 200 becomes 80.
			e.offsetLocation(-left(v), -top(v));
			d.dispatchTouchEvent(e);
		}
		else
			host.top().dispatchTouchEvent(e);
		// obtain() takes the event from a pool, so it goes back after dispatch.
		e.recycle();
	}

	/** A showing dialog is drawn centred over the activity, as its window sits on a device. */
	private int left(View dialog)
	{
		return (activity.getWindow().getDecorView().getWidth() - dialog.getWidth()) / 2;
	}

	private int top(View dialog)
	{
		return (activity.getWindow().getDecorView().getHeight() - dialog.getHeight()) / 2;
	}

	/** Draws the window in front (and a showing dialog) into target/frames/NAME.png. */
	private void shot(String name) throws Exception
	{
		log("shot " + host.shot(name));
	}
}
