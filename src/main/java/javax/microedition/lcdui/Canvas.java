package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.emulator.core.KeyConstants;
import com.emulator.core.ResourceLoader;

/**
 * J2ME Canvas. It holds its Android View instead of being one, so that no View method meets a
 * subclass's own names. repaint() paints a frame into the back buffer on the calling thread (the game
 * thread); the view shows that buffer scaled to its size and turns keys and touches into the
 * J2ME callbacks on the UI thread.
 */
public abstract class Canvas {
	final View view;
	/**
	 * Fixed at the screen size from ResourceLoader; the view only scales it, and touches are
	 * scaled back into it.
	 */
	private final Bitmap buffer = Bitmap.createBitmap(ResourceLoader.screenWidth, ResourceLoader.screenHeight,
			Bitmap.Config.ARGB_8888);
	private final Graphics graphics = new Graphics(buffer);

	protected Canvas() {
		view = new CanvasView(CwaActivity.getInstance());
	}

	protected abstract void paint(Graphics g);

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	// a command of the host: the Android MENU key
	protected void forwardCommand() {
	}

	// paints the frame now with a freshly reset Graphics, then asks the view to show it
	public final void repaint() {
		// paint() runs on the game thread while onDraw copies the buffer on the UI thread; both
		// lock the buffer, so a half-painted frame is never shown.
		synchronized (buffer) {
			graphics.reset();
			paint(graphics);
		}
		// postInvalidate, not invalidate, because this runs off the UI thread.
		view.postInvalidate();
	}

	// repaint() leaves nothing pending, so this paints once more
	public final void serviceRepaints() {
		repaint();
	}

	/**
	 * The J2ME code of an Android key: the value that device.properties gives its name, or null.
	 */
	private static Integer keyCode(int androidKey) {
		String name;
		switch (androidKey) {
		case KeyEvent.KEYCODE_DPAD_UP:
			name = "UP";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			name = "DOWN";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			name = "LEFT";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			name = "RIGHT";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			name = "FIRE";
			break;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			name = "LEFT_SOFT";
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			name = "RIGHT_SOFT";
			break;
		default:
			// Of the remaining keys only 0..9 map, to NUM_0..NUM_9; any other key gives null and
			// goes on to Android.
			if (androidKey < KeyEvent.KEYCODE_0 || androidKey > KeyEvent.KEYCODE_9) {
				return null;
			}
			name = "NUM_" + (androidKey - KeyEvent.KEYCODE_0);
		}
		// Also null when device.properties gives the name no value.
		return KeyConstants.keyCodes.get(name);
	}

	private final class CanvasView extends View {
		private final Rect target = new Rect();

		CanvasView(Context context) {
			super(context);
			// Focusable in touch mode too, so keys still reach the view after the screen has been
			// touched.
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			target.set(0, 0, getWidth(), getHeight());
			synchronized (buffer) {
				canvas.drawBitmap(buffer, null, target, null);
			}
		}

		@Override
		public boolean onKeyDown(int androidKey, KeyEvent event) {
			// BACK never reaches the game: it asks for confirmation, and its key-up is swallowed
			// too.
			if (androidKey == KeyEvent.KEYCODE_BACK) {
				CwaActivity.getInstance().confirmExit();
				return true;
			}
			if (androidKey == KeyEvent.KEYCODE_MENU) {
				Canvas.this.forwardCommand();
				return true;
			}
			Integer code = keyCode(androidKey);
			if (code == null) {
				return super.onKeyDown(androidKey, event);
			}
			// Only the first down of a held key counts; Android's auto-repeats would otherwise
			// look like new presses.
			if (event.getRepeatCount() == 0) {
				Canvas.this.keyPressed(code);
			}
			return true;
		}

		@Override
		public boolean onKeyUp(int androidKey, KeyEvent event) {
			if (androidKey == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			Integer code = keyCode(androidKey);
			if (code == null) {
				return super.onKeyUp(androidKey, event);
			}
			Canvas.this.keyReleased(code);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Maps view pixels to buffer pixels: a 240-wide buffer shown 720 wide turns a touch at
			// x 360 into 120.
			int x = (int) (event.getX() * buffer.getWidth() / getWidth());
			int y = (int) (event.getY() * buffer.getHeight() / getHeight());
			// Moves and other actions are consumed but reach the game as nothing.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				Canvas.this.pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_UP:
				Canvas.this.pointerReleased(x, y);
				break;
			}
			return true;
		}
	}
}
