/*
 * Dialog button handler that only cancels the dialog, leaving the activity on screen; used for
 * installer error alerts.
 */
package app.lorreZo;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener{
	private ActivityLorreZo activity;
	
	CancelDialogClickListener(ActivityLorreZo activity) {
		
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface d, int v) {
		d.cancel();
	}

}
