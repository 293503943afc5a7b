package javax.microedition.lcdui;

import android.content.DialogInterface;

import javax.microedition.midlet.MIDletBase;

/**
 * "Yes" of the exit dialog: destroys the MIDlet and finishes the activity.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
	ExitConfirmListener(CwaActivity activity) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Everything after "Yes" is left to MIDletBase.exit(); this listener does nothing else.
		MIDletBase.exit();
	}
}
