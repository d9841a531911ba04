/*
 * Only closes the network error dialog, with no retry.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class PaymentDismissListener implements View.OnClickListener {

	final PaymentActivity activity;

	PaymentDismissListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.networkErrorDialog.dismiss();
	}
}
