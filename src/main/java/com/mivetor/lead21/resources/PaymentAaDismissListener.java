package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Dismisses unsupportedDialog and leaves the payment state untouched.
 */
class PaymentAaDismissListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentAaDismissListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		paymentActivity.unsupportedDialog.dismiss();
	}
}
