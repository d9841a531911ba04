package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mivetor.lead21.helper.AccountHelper;

class PaymentCompleteClickListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentCompleteClickListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		paymentActivity.finishDialog.dismiss();
		AccountHelper.clearCart();
		// Without isBuyBook the caller gets RESULT_OK; with it SyncBooksTask runs instead.
		// The cart is cleared and the activity finishes either way.
		if (!paymentActivity.isBuyBook) {
			paymentActivity.setResult(Activity.RESULT_OK, new Intent());
		} else {
			paymentActivity.new SyncBooksTask().execute();
		}
		paymentActivity.finish();
	}

}
