/*
 * Click listener that closes PaymentActivity's errorResDialog, read from the activity when the
 * click arrives.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class PaymentDialogDismissListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentDialogDismissListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		paymentActivity.errorResDialog.dismiss();
	}
}
