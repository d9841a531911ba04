package com.mivetor.lead21.resources;

import twitter4j.Order;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Reports a pay-type update to the handler under what code 1; the returned Order is not read, only
 * success is flagged.
 */
class PayTypeCallback extends TwitterAdapter {
	final PaymentActivity paymentActivity;

	PayTypeCallback(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void updatePayType(Order order) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(1);
		msg.getData().putBoolean("RESULT", true);
		msg.sendToTarget();
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(1);
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.getData().putString("ERROR_MSG", ex.getMessage());
		msg.sendToTarget();
	}
}
