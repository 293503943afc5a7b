/*
 * Swallows back, menu and search key events in dialogs it is set on, returning true for them and
 * false for every other key, so other keys keep normal handling.
 */
package app.lorreZo;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyBlockListener implements DialogInterface.OnKeyListener{

	@Override
	public final boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
		boolean result = false;
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
	      case KeyEvent.KEYCODE_SEARCH:
	            result = true;
	            break;
	    }
		return result;
	}

}
