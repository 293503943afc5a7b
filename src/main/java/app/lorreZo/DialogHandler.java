/*
 * Turns messages posted by ActivityLorreZo into UI changes on the handler's thread. msg.what
 * selects the action and msg.obj is an Object[] of its arguments. Code 0 replaces the activity's
 * layout with the given views, 1 shows an alert, and 2 to 4 create, update and dismiss the
 * activity's progress dialog field.
 */
package app.lorreZo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class DialogHandler  extends Handler {

    private ActivityLorreZo activity;
	DialogHandler(ActivityLorreZo context) {
		this.activity = context;
	}
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// The cast runs before the switch, so every message must carry an Object[] or null in obj.
		Object[] b = (Object[]) msg.obj;
		switch (msg.what) {
		case 1:{
			// b holds context, title, message, button label and listener; the single button is the
			// negative one.
			AlertDialog dialog = new AlertDialog.Builder((Context) b[0])
			.setTitle(((String) b[1])).setMessage(((String) b[2]))
			.setNegativeButton(((String) b[3]),
					((DialogInterface.OnClickListener) b[4]))
			.create();
			dialog.show();
			// Back, menu and search keys are swallowed, so the dialog closes only through its
			// button.
			dialog.setOnKeyListener(new KeyBlockListener());
		}
			break;

		case 2:{
			activity.progressDialog = new ProgressDialog((Context) b[0]);
			// Style 1 is ProgressDialog.STYLE_HORIZONTAL; b holds context, title, message and an
			// Integer maximum.
			activity.progressDialog.setProgressStyle(1);
			activity.progressDialog.setTitle((String) b[1]);
			activity.progressDialog.setMessage((String) b[2]);
			activity.progressDialog.setIndeterminate(false);
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setMax(((Integer) b[3]).intValue());
			activity.progressDialog.setProgress(0);
			System.out.println("dialog.show()");
			activity.progressDialog.show();
			activity.progressDialog.setOnKeyListener(new KeyBlockListener());
		}
		break;

		case 3:
			if (activity.progressDialog != null) {
				// b holds the Integer progress first and the maximum second; ignored when no
				// progress dialog exists.
				activity.progressDialog.setMax(((Integer) b[1]).intValue());
				activity.progressDialog.setProgress(((Integer) b[0]).intValue());
			}
			break;

		case 4:
			if (activity.progressDialog != null) {
				activity.progressDialog.cancel();
				activity.progressDialog.setProgress(0);
				activity.progressDialog.setMax(0);
				activity.progressDialog = null;
			}
			break;

		case 0:
			activity.layout.removeAllViews();
			for (int i = 0; i < b.length; i++)
				activity.layout.addView((View) b[i]);
			break;
		}

	}
}
