/*
 * Install button handler that asks the UpdateInstaller singleton to install its bundled payment
 * app, leaving the next step to the installer's callbacks.
 */
package app.lorreZo;

import android.view.View;

import cwa.zy.lorreZo.update.UpdateInstaller;

final class PayRetryClickListener implements View.OnClickListener{
    private ActivityLorreZo activity;

	PayRetryClickListener(ActivityLorreZo activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		UpdateInstaller.getInstance().install();
	}
}
