package com.game.level;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.WidgetLoader;

import com.brivofen.xysj;
import com.emulator.core.ResourceLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.CwaActivity;
import javax.microedition.lcdui.DisplayController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDletManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Starts the game fresh in the test's sandbox (run the test with javax.microedition.J2meTestRunner)
 * and drives it frame by frame on the test thread: the game thread waits before its first frame (see
 * GameLoop), and frames() runs the steps of GameScreen's loop. Never destroy the activity (onDestroy
 * exits).
 */
public final class GameDriver {
	public final ActivityController<xysj> controller;
	public final xysj activity;
	public final GameWorld world;
	/** GameScreen (default package), as the Canvas and as the Renderer. */
	public final Canvas screen;
	public final Renderer renderer;
	/** Whether a new game thread waits before its first frame (see GameLoop); a new process sets it. */
	private static boolean held = true;

	/**
	 * GameScreen's loop, run() on the thread that its constructor starts, as the tests see it: it
	 * waits before the first frame until runGame() lets it go (PlayGame, once the activity is up) or
	 * its screen is stopped, so under a driver no frame runs but the driver's. Registered in
	 * robolectric.properties.
	 */
	@Implements(className = "GameScreen", isInAndroidSdk = false)
	public static class GameLoop {
		@RealObject
		private Object screen;

		@Implementation
		protected void run() throws InterruptedException {
			synchronized (GameLoop.class) {
				// A loop rather than a single wait: a wakeup proves nothing until held and stopped
				// are read again.
				while (held && !reflector(Loop.class, screen).getStopped()) {
					GameLoop.class.wait();
				}
			}
			// @Direct calls GameScreen's own run(); a plain call would come back into this shadow.
			reflector(Loop.class, screen).run();
		}
	}

	@ForType(className = "GameScreen")
	interface Loop {
		@Direct
		void run();

		@Accessor("stopped")
		boolean getStopped();
	}

	/** Lets the game thread that is waiting before its first frame run (see GameLoop). */
	public static void runGame() {
		synchronized (GameLoop.class) {
			// Set under the lock before notifyAll, so a thread about to wait sees it and does not
			// wait.
			held = false;
			GameLoop.class.notifyAll();
		}
	}

	/**
	 * Ends the game as the end of its process would: stops the game thread and clears the statics the
	 * sandbox keeps (from earlier tests too); the app's files stay, so a new activity is a restart.
	 */
	public static void endProcess() throws Exception {
		// Stop first, because stopGame finds the game thread through MIDletManager's instance,
		// which is cleared below.
		stopGame();
		// The next activity's game thread waits for the driver again.
		held = true;
		set(CwaActivity.class, null, "instance", null);
		set(CwaActivity.class, null, "appContext", null);
		set(MIDletManager.class, null, "instance", null);
		set(DisplayController.class, null, "instance", null);
		set(WidgetLoader.class, null, "instance", null);
		ResourceLoader.assets = null;
		xysj.volumeUpHeld = xysj.volumeDownHeld = false;
		hostMedia();
	}

	/**
	 * The host plays every sound (the music is MIDI) as a media file of one hour. Robolectric's
	 * ShadowMediaPlayer schedules the next pass of a looping player twice each time a pass ends, so
	 * a short file doubles the main looper's queue with every pass until it chokes.
	 */
	public static void hostMedia() {
		// 3600000 ms is one hour, so a pass seldom ends within a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	private GameDriver() throws Exception {
		// Clears what earlier tests left in the sandbox, so setup() builds a fresh game.
		endProcess();
		controller = Robolectric.buildActivity(xysj.class).setup();
		activity = controller.get();
		screen = (Canvas) field(MIDletManager.getInstance().getMidlet(), "screen");
		renderer = (Renderer) screen;
		world = (GameWorld) field(screen, "world");
		// Runs what setup() posted to the main looper before the first key.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds com.brivofen.xysj as Android would; the game is on its logo and no thread runs it. */
	public static GameDriver start() throws Exception {
		return new GameDriver();
	}

	/** Starts the game and takes the title's new game: logo, music prompt (on), title, new game (state 2). */
	public static GameDriver newGame() throws Exception {
		GameDriver game = start();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		return game;
	}

	/**
	 * Runs n frames as GameScreen.run does (music, world.update(), repaint; not its volume-key step),
	 * each followed by the main looper.
	 */
	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			call("pauseMusic");
			call("startMusic");
			world.update();
			screen.repaint();
			// Runs what the frame posted to the main looper before the next frame.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Loads stage level0 + 1 through state 2 as the game does, then plays it (state 13). */
	public void playStage(int level0) throws Exception {
		loadStage(level0);
		world.screenId = 13;
	}

	/** Loads stage level0 + 1 through state 2 and leaves it in the state the loader sets. */
	public void loadStage(int level0) throws Exception {
		world.level = level0;
		world.counters[0] = 0;
		world.screenId = 2;
		// At most 20 frames. If the loader has not left state 2 by then, this returns with state 2
		// still set.
		for (int i = 0; i < 20 && world.screenId == 2; i++) {
			frames(1);
		}
	}

	/** Presses and releases an Android key (KeyEvent.KEYCODE_*) through the activity, then one frame. */
	public void key(int androidKey) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKey));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKey));
		frames(1);
	}

	/** Touches and releases the point (x, y) of the 640x360 screen through the activity, then one frame. */
	public void tap(int x, int y) throws Exception {
		drag(x, y, x, y);
	}

	/** Touches at (x1, y1) of the 640x360 screen and releases at (x2, y2) through the activity, then one frame. */
	public void drag(int x1, int y1, int x2, int y2) throws Exception {
		View view = (View) field(screen, "view");
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Scale of the view over the 640x360 screen: a 1280x720 view maps (320, 180) to (640,
		// 360), plus the view's place in the window.
		float sx = view.getWidth() / 640f;
		float sy = view.getHeight() / 360f;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1 * sx, at[1] + y1 * sy, 0);
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + x2 * sx, at[1] + y2 * sy, 0);
		activity.dispatchTouchEvent(down);
		activity.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		frames(1);
	}

	/** The stage's last trigger of a kind. */
	public Trigger trigger(int kind) {
		Trigger found = null;
		for (Trigger t : world.triggers) {
			// No break, so the last match wins; null when none matches.
			if (t.kind == kind) {
				found = t;
			}
		}
		return found;
	}

	/** Pages the open talk box to its end with fire, then lets it close. */
	public void readTalk() throws Exception {
		// Needs an open talk box: fire is pressed until counters[44] turns nonzero.
		while (world.counters[44] == 0) {
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		frames(7);
	}

	/** Holds an Android key down for n frames, releases it, then one frame. */
	public void hold(int androidKey, int n) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKey));
		frames(n);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKey));
		frames(1);
	}

	private void call(String method) throws Exception {
		// getDeclaredMethod finds only methods declared on the screen's own class, not inherited
		// ones.
		Method m = screen.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(screen);
	}

	/** Stops the game thread of the MIDlet running now, if any, and waits for it to end. */
	private static void stopGame() throws Exception {
		// Reads the static field, so with no manager there is nothing to stop.
		Object midlet = get(MIDletManager.class, null, "instance") == null ? null
				: MIDletManager.getInstance().getMidlet();
		if (midlet == null) {
			return;
		}
		synchronized (GameLoop.class) {
			set(null, field(midlet, "screen"), "stopped", true);
			GameLoop.class.notifyAll();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
					// Waits at most 2 s for each thread in GameScreen.run; one still running after
					// that is left running.
					t.join(2000);
				}
			}
		}
	}

	/** A field of o, private or inherited (e.g. GameScreen's "player", "pageStart"). */
	public static Object field(Object o, String name) throws Exception {
		return get(o.getClass(), o, name);
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		return find(c, name).get(o);
	}

	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		// With c null the field is looked up on o's class. A static field needs c and a null o.
		find(c != null ? c : o.getClass(), name).set(o, value);
	}

	private static Field find(Class<?> c, String name) throws Exception {
		for (; ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// Reached Object without finding the field, so the last NoSuchFieldException goes
				// out.
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
