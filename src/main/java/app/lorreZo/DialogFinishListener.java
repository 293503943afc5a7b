/*
 * Dialog button handler that finishes the owning activity; used when the payment app cannot be
 * installed.
 */
package app.lorreZo;

import android.content.DialogInterface;

final class DialogFinishListener implements DialogInterface.OnClickListener {
	private ActivityLorreZo activity;

 DialogFinishListener(ActivityLorreZo activity) {
		
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface d, int v) {
		activity.finish();
	}

}
