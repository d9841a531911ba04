/*
 * Reports the outcome of creating an order to the payment activity's handler as message 2: RESULT
 * true on success, or false with the error code and error message on failure.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.Order;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class OrderCreateListener extends TwitterAdapter {

	final PaymentActivity activity;

	OrderCreateListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void orderCreate(Order order) {
		// A null order still counts as success; the activity keeps whatever order it had.
		if (order != null) {
			activity.order = order;
		}
		Message message = activity.handler
				.obtainMessage(2);
		message.getData().putBoolean("RESULT", true);
		message.sendToTarget();
	}

	@Override
	public void onException(TwitterException twitterException,
			TwitterMethod method) {
		// Uses the same message code as success, so the handler tells the two apart only by
		// RESULT.
		Message message = activity.handler
				.obtainMessage(2);
		message.getData().putBoolean("RESULT", false);
		message.getData().putInt("ERROR_CODE",
				twitterException.getStatusCode());
		message.getData().putString("ERROR_MSG",
				twitterException.getMessage());
		message.sendToTarget();
	}
}
