/*
 * Click listener that closes the same errorResDialog as PaymentDialogDismissListener, looked up on
 * PaymentActivity at click time.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class PaymentSecondDialogDismissListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentSecondDialogDismissListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		paymentActivity.errorResDialog.dismiss();
	}
}
