package com.game.level;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The part of Android that Robolectric leaves to its user: activity starts are only recorded, so
 * route() carries them out. An activity of an installed package (the app's own, or one installed
 * here) is built and shown over the one that started it, which is paused; a finished one is closed,
 * hands its result to the one below when it was started for a result, and that one resumes. The
 * package installer's intent (an archive to view) installs the archive's package and broadcasts
 * PACKAGE_ADDED, as the installer does once the user has confirmed.
 */
public final class AndroidHost {
	/**
	 * The activity in front is at the top; the launcher stays at the bottom, since route() closes
	 * only while more than one is stacked.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Request code of each activity that start() built. Every activity above the launcher has one,
	 * so close() always finds its entry.
	 */
	private final Map<Activity, Integer> requestCodes = new HashMap<>();

	public AndroidHost(ActivityController<? extends Activity> launcher) {
		stack.push(launcher);
	}

	/** The activity in front, which gets the keys and touches. */
	public Activity top() {
		return stack.peek().get();
	}

	/** Runs the main looper and routes every start and finish until nothing is left to route. */
	public void route() throws Exception {
		for (boolean changed = true; changed; ) {
			// Idle first, so a start or finish posted to the main looper is recorded before the
			// checks below.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity top = shadowOf(top());
			ShadowActivity.IntentForResult start = top.getNextStartedActivityForResult();
			changed = true;
			if (start != null) {
				// Take the same start off the plain started list too, so it is not left queued
				// there.
				top.getNextStartedActivity();
				start(start.intent, start.requestCode);
			} else if (stack.size() > 1 && top().isFinishing()) {
				close();
			} else {
				changed = false;
			}
		}
	}

	private void start(Intent intent, int requestCode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& "application/vnd.android.package-archive".equals(intent.getType())) {
			PackageInfo info = pm.getPackageArchiveInfo(intent.getData().getPath(), PackageManager.GET_ACTIVITIES);
			shadowOf(pm).installPackage(info);
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
			// The installer's intent pushes nothing: the starter stays in front and is not paused.
			return;
		}
		// throws NameNotFoundException when no installed package declares the activity
		ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
		// Pause the starter before the new activity is created and resumed, in Android's order.
		stack.peek().pause();
		ActivityController<? extends Activity> next =
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
		requestCodes.put(next.get(), requestCode);
		stack.push(next);
	}

	private void close() {
		ActivityController<? extends Activity> done = stack.pop();
		Activity finished = done.get();
		done.pause();
		// A plain startActivity carries request code -1, so only a start for a result (code 0 or
		// more) gets a result back.
		if (requestCodes.remove(finished) >= 0) {
			ShadowActivity result = shadowOf(finished);
			shadowOf(top()).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
		}
		stack.peek().resume();
		// Stopped and destroyed only after the one below has resumed.
		done.stop().destroy();
	}

	/** Draws the activity in front, and a dialog showing over it (centred), into target/frames/NAME.png. */
	public String shot(String name) throws IOException {
		View decor = top().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		decor.draw(c);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View v = d.getWindow().getDecorView();
			// Integer centring: a 400x200 dialog over a 640x360 activity is drawn from (120, 80).
			c.translate((decor.getWidth() - v.getWidth()) / 2, (decor.getHeight() - v.getHeight()) / 2);
			v.draw(c);
		}
		File f = new File("target/frames", name + ".png");
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath() + " " + bmp.getWidth() + "x" + bmp.getHeight();
	}
}
