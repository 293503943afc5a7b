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

import app.ui.ComboBox;
import app.ui.GridPanel;
import app.ui.Label;
import app.ui.ProgressBar;
import app.ui.TabPanel;
import app.ui.TextBox;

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
	private final class TestCanvas extends Canvas {
		@Override
		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, 640, 360);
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
		protected void pointerPressed(int x, int y) {
			pointerX = x;
			pointerY = y;
		}

		@Override
		protected void keyPressed(int keyCode) {
			pressed = keyCode;
		}

		@Override
		protected void keyReleased(int keyCode) {
			released = keyCode;
		}
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(xysj.class).setup().get();
		canvas = new TestCanvas();
		DisplayController.getInstance().setCurrent(canvas);
		// Anything setCurrent queued on the main thread has run before canvas.view is read.
		shadowOf(Looper.getMainLooper()).idle();
		view = canvas.view;
	}

	@Test
	public void keysAndTouchReachTheCanvasAsJ2meCodesAndBackAsksToExit() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		// Up arrives as the J2ME code -1; the 5 key arrives as its character code, '5' = 53.
		assertEquals(-1, pressed);
		assertEquals(53, released);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				view.getWidth() / 2f, view.getHeight() / 4f, 0));
		// Touch is scaled to the 640x360 screen: half the width gives 320, a quarter of the height
		// gives 90.
		assertEquals(320, pointerX);
		assertEquals(90, pointerY);
	}

	@Test
	public void widgetsPaintThroughTheBackBufferOntoTheView() {
		canvas.repaint();
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(shown));
		// A 50% bar from x 100 to 300 shows red left of x 200 and black right of it.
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
	public void toolkitWidgetsLayOutAndPaintInsideTheirBoxes() {
		Bitmap bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bmp);
		// a label's text is centred from the start, not begun at the middle
		new Label("WW", 0, 0, 200, 40).paint(g, 0, 0);
		// Centred "WW" in a 200-wide box crosses x 100; text begun at the middle would leave the
		// left half empty.
		assertTrue(ink(bmp, 0, 0, 100, 40) > 0);
		// a text box's second page is drawn inside the box (one 20-pixel line a page)
		TextBox box = new TextBox("box", "W,W,W,", 0, 100, 200, 30);
		box.selected = 1;
		box.paint(g, 0, 0);
		// The box ends at y 130, so rows from 132 down must stay blank.
		assertEquals(0, ink(bmp, 0, 132, 200, 160));
		// a tab's form is painted below the tab buttons
		TabPanel tabs = new TabPanel(640, 360);
		tabs.addTab("tab");
		Label inTab = new Label("WW", 300, 0, 100, 16);
		inTab.setTextColor(0x00ff00);
		tabs.currentTab().addItem(inTab);
		tabs.paint(g, 0, 0);
		// The label placed at y 0 of the form only appears from y 16, below the buttons.
		assertEquals(0, ink(bmp, 300, 0, 400, 14));
		assertTrue(ink(bmp, 300, 16, 400, 36) > 0);
		// a grid of 4 columns and 2 rows lays 4 cells in a row; a smaller grid starts at its first cell
		GridPanel grid = new GridPanel("grid", 0, 200, 400, 120, 20);
		grid.setText("4,2,20,");
		// Cells 0 to 3 share the first row and cell 4 starts the second.
		assertEquals(grid.items[0].posY, grid.items[3].posY);
		assertTrue(grid.items[4].posY > grid.items[3].posY);
		// Cell 7 lies past the 4 cells of the 2x2 grid; painting must not throw.
		grid.selected = 7;
		grid.setText("2,2,20,");
		grid.paint(g, 0, 0);
		// a combo box read before any form drops its list down
		ComboBox combo = new ComboBox(null, "combo", 0, 0, 100, 20);
		combo.setText("a,b,");
		combo.setState(2);
		combo.paint(g, 0, 0);
	}

	// the count of painted pixels in [x1, x2) x [y1, y2)
	private static int ink(Bitmap bmp, int x1, int y1, int x2, int y2) {
		int n = 0;
		for (int x = x1; x < x2; x++) {
			for (int y = y1; y < y2; y++) {
				// A new ARGB_8888 bitmap is all 0, so any nonzero pixel is ink.
				n += bmp.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void manifestNamesTheOneMidlet() throws Exception {
		// The field is private, so it is read through reflection.
		Field name = MIDletManager.class.getDeclaredField("midletClassName");
		name.setAccessible(true);
		assertEquals("GameMIDlet", name.get(MIDletManager.getInstance()));
	}

	// the shown pixel for a point of the 640x360 screen
	private static int pixel(Bitmap shown, int x, int y) {
		// Scales screen points to the view's size, e.g. x 150 on a 1280-wide view reads column
		// 300.
		return shown.getPixel(x * shown.getWidth() / 640, y * shown.getHeight() / 360);
	}
}
