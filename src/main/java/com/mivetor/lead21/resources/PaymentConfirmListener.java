/*
 * Retry button of the payment retry dialog: it closes the dialog, then repeats order creation when
 * buying a book and otherwise repeats the golden payment.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Payment retry confirmation.
 * 
 */
class PaymentConfirmListener implements View.OnClickListener {

	final PaymentActivity activity;

	PaymentConfirmListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.retryDialog.dismiss();
		if (activity.isBuyBook) {
			activity.createOrder();
		} else {
			activity.payGolden();
		}
	}
}
