/*
 * Keeps one lazily made DisplayController and the Canvas last passed to setCurrent. setCurrent
 * records the new canvas at once but swaps the views on the UI thread, so it can be called from
 * the game thread. pause and resume pass hideNotify and showNotify to that canvas and do nothing
 * before any setCurrent.
 */
package javax.microedition.lcdui;

import android.widget.RelativeLayout;

/**
 * The one display: shows the current Canvas in CwaActivity.rootLayout and tells it when the activity
 * hides or shows it.
 */
public final class DisplayController {
	private static DisplayController instance;
	private Canvas current;

	public static DisplayController getInstance() {
		if (instance == null) {
			instance = new DisplayController();
		}
		return instance;
	}

	public final void setCurrent(final Canvas canvas) {
		// The old canvas is captured before current changes, so the posted task removes the view
		// that was shown, even if setCurrent runs again first.
		final Canvas old = current;
		current = canvas;
		CwaActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (old != null) {
					CwaActivity.rootLayout.removeView(old.view);
				}
				CwaActivity.rootLayout.addView(canvas.view, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				// Focus lets CanvasView's onKeyDown receive keys.
				canvas.view.requestFocus();
			}
		});
	}

	public final void pause() {
		if (current != null) {
			current.hideNotify();
		}
	}

	public final void resume() {
		if (current != null) {
			current.showNotify();
		}
	}
}
