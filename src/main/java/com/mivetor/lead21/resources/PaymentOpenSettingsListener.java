/*
 * Dialog button listener that closes the payment screen's network error dialog and then asks
 * PaymentActivity to open wireless settings.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class PaymentOpenSettingsListener implements View.OnClickListener {

	final PaymentActivity activity;

	PaymentOpenSettingsListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The error dialog is closed before wireless settings open.
		activity.networkErrorDialog.dismiss();
		activity.openWirelessSettings();
	}
}
