package app.lorreZo;

/**
 * Outcome of one payment; only success is read (the billing id and part payment come from the
 * result Bundle).
 */
public final class PayResult {
	/**
	 * Set once in the constructor; isSuccess is its only reader.
	 */
	private final boolean success;

	public PayResult(String billingId, boolean success, boolean partPaid) {
		this.success = success;
	}

	public final boolean isSuccess() {
		return success;
	}
}
