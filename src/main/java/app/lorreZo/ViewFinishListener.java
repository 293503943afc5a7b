/*
 * Back button handler that finishes the activity, whose onDestroy then reports a failed payment if
 * none was received.
 */
package app.lorreZo;

import android.view.View;

final class ViewFinishListener implements View.OnClickListener{
  private ActivityLorreZo activity;
  ViewFinishListener(ActivityLorreZo activity) {
	
	this.activity = activity;
}
	@Override
	public final void onClick(View v) {
		activity.finish();
	}

}
