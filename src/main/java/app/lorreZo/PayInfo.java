package app.lorreZo;

/**
 * Immutable holder for one purchase request passed to ActivityLorreZo.start. launchPayTools copies
 * its fields into extras and uses billingId as the suffix of the saved partial-payment keys; the
 * callback receives the result.
 */
public final class PayInfo {
	private PayCallback callback = null;
	private String gameId = null;
	private String billingName = null;
	private String billingDescription = null;
	private String billingId = null;
	/**
	 * The price argument, sent as the "value" extra.
	 */
	private int value = 0;
	private boolean isReg = false;

	public PayInfo(PayCallback callback, String gid, String bname, String desc, String bid, int price, boolean isReg) {
		super();
		this.callback = callback;
		this.gameId = gid;
		this.billingName = bname;
		this.billingDescription = desc;
		this.billingId = bid;
		this.value = price;
		this.isReg = isReg;
	}

	protected final PayCallback getCallback() {
		return callback;
	}

	public final String getGameId() {
		return gameId;
	}

	public final String getBillingName() {
		return billingName;
	}

	public final String getBillingDescription() {
		return billingDescription;
	}

	public final int getValue() {
		return value;
	}

	public final String getBillingId() {
		return billingId;
	}

	public final boolean isReg() {
		return isReg;
	}

}
