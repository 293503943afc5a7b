/*
 * OK button handler shown after a successful install; it starts the payment flow through
 * launchPayTools.
 */
package app.lorreZo;

import android.view.View;

final class StartPayClickListener implements View.OnClickListener{
    private ActivityLorreZo activity;
	
	 StartPayClickListener(ActivityLorreZo activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.launchPayTools();
	}

}
