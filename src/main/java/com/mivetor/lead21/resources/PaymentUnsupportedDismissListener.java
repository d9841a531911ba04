/*
 * Click listener that closes PaymentActivity's dialog for an unsupported payment.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Dismisses unsupportedDialog and leaves the payment state untouched.
 */
class PaymentUnsupportedDismissListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentUnsupportedDismissListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		// Reads unsupportedDialog at click time, so the field must already be set.
		paymentActivity.unsupportedDialog.dismiss();
	}
}
