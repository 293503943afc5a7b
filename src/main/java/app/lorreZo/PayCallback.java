/*
 * Receives the outcome of one payment launch from ActivityLorreZo: either the external app's
 * result or a failure when the activity closes without one.
 */
package app.lorreZo;

public interface PayCallback{
	public abstract void onPayResult(PayResult payResult);
}
