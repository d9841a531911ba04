/*
 * Click listener that closes PaymentActivity's retry dialog.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Dismisses retryDialog only; no retry is started from here.
 */
class PaymentRetryDismissListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentRetryDismissListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		// Reads retryDialog at click time, so the field must already be set.
		paymentActivity.retryDialog.dismiss();
	}
}
