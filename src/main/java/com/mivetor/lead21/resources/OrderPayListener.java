/*
 * Reports the outcome of paying an order to the payment activity's handler as message 3: RESULT
 * true on success, or false with the error code and error message on failure.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class OrderPayListener extends TwitterAdapter {

	final PaymentActivity activity;

	OrderPayListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void orderPay(String payResult) {
		// The pay result goes to the activity before the success message is sent.
		activity.handlePayResult(payResult);

		Message message = activity.handler
				.obtainMessage(3);
		message.getData().putBoolean("RESULT", true);
		message.sendToTarget();

	}

	@Override
	public void onException(TwitterException twitterException,
			TwitterMethod method) {
		// Unlike the success path, handlePayResult is not called here.
		Message message = activity.handler
				.obtainMessage(3);
		message.getData().putBoolean("RESULT", false);
		message.getData().putInt("ERROR_CODE",
				twitterException.getStatusCode());
		message.getData().putString("ERROR_MSG",
				twitterException.getMessage());
		message.sendToTarget();
	}
}
