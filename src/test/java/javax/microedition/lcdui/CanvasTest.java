package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.Label;
import app.ui.ProgressBar;

import com.brivofen.xysj;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDletManager;
import javax.microedition.J2meTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(J2meTestRunner.class)
public class CanvasTest {
	private int pressed, released, pointerX, pointerY;
	private xysj activity;
	private TestCanvas canvas;
	private View view;

	// paints a progress bar at 50% and a Chinese label through the app.ui widgets
	private final class TestCanvas extends d {
		@Override
		protected void a(Graphics g) {
			g.a(0);
			g.b(0, 0, 640, 360);
			ProgressBar bar = new ProgressBar("bar", 100, 100, 200, 40);
			bar.setText("50");
			bar.setTextColor(0xff0000);
			bar.paint(g, 0, 0);
			Label label = new Label("中文", 300, 200, 200, 40);
			label.setText("中文");
			label.setTextColor(0x00ff00);
			label.paint(g, 0, 0);
		}

		@Override
		protected void a(int x, int y) {
			pointerX = x;
			pointerY = y;
		}

		@Override
		protected void g(int keyCode) {
			pressed = keyCode;
		}

		@Override
		protected void h(int keyCode) {
			released = keyCode;
		}
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(xysj.class).setup().get();
		canvas = new TestCanvas();
		DisplayController.getInstance().setCurrent(canvas);
		shadowOf(Looper.getMainLooper()).idle();
		view = canvas.view;
	}

	@Test
	public void keysAndTouchReachTheCanvasAsJ2meCodesAndBackAsksToExit() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		assertEquals(-1, pressed);
		assertEquals(53, released);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				view.getWidth() / 2f, view.getHeight() / 4f, 0));
		assertEquals(320, pointerX);
		assertEquals(90, pointerY);
	}

	@Test
	public void widgetsPaintThroughTheBackBufferOntoTheView() {
		canvas.q();
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(shown));
		assertEquals(0xffff0000, pixel(shown, 150, 120));
		assertEquals(0xff000000, pixel(shown, 250, 120));
		int green = 0;
		for (int x = 300; x < 500; x++) {
			for (int y = 200; y < 240; y++) {
				green += pixel(shown, x, y) == 0xff00ff00 ? 1 : 0;
			}
		}
		assertTrue("label text drawn: " + green, green > 20);
	}

	@Test
	public void manifestNamesTheOneMidlet() throws Exception {
		Field name = MIDletManager.class.getDeclaredField("midletClassName");
		name.setAccessible(true);
		assertEquals("GameMIDlet", name.get(MIDletManager.getInstance()));
	}

	// the shown pixel for a point of the 640x360 screen
	private static int pixel(Bitmap shown, int x, int y) {
		return shown.getPixel(x * shown.getWidth() / 640, y * shown.getHeight() / 360);
	}
}
