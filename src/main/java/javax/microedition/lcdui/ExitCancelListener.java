package javax.microedition.lcdui;

import android.content.DialogInterface;

/**
 * "No" of the exit dialog: the game goes on.
 */
final class ExitCancelListener implements DialogInterface.OnClickListener {
	ExitCancelListener(CwaActivity activity) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancelling only closes the dialog; the MIDlet keeps running.
		dialog.cancel();
	}
}
