package com.zy.superTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in (not the real pay tool): the activity of the billing service com.zy.superTools that
 * ActivityLorreZo launches for a result. It charges nothing and answers every request unpaid,
 * echoing the billing id and the SDK's billing data it got; only a test's own call of
 * answerNextPaid() makes it answer the next request paid.
 */
public final class ActivitySuperPayTools extends Activity {
	private static boolean paidNext;

	/** For tests only: the next request is answered paid. */
	public static void answerNextPaid() {
		paidNext = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle request = getIntent().getExtras();
		Intent answer = new Intent();
		answer.putExtra("asf", request.getString("billingId"));
		answer.putExtra("ffd", paidNext);
		answer.putExtra("sse", false);
		answer.putExtra("allBillingData", request.getByteArray("allBillingData"));
		paidNext = false;
		setResult(RESULT_OK, answer);
		finish();
	}
}
