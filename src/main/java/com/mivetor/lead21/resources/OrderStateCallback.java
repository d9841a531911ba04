/*
 * Turns an order-state query into a PaymentActivity handler message. RESULT is true only for a
 * non-null reply whose state is 1, and exceptions add the status code and message.
 */
package com.mivetor.lead21.resources;

import twitter4j.OrderState;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Reports order state to the handler under what code 5, the same code for success and failure.
 */
class OrderStateCallback extends TwitterAdapter {
	final PaymentActivity paymentActivity;

	OrderStateCallback(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void orderGetState(OrderState ret) {
		// A null reply or any state other than 1 gives RESULT false with no ERROR_CODE or
		// ERROR_MSG, unlike an exception.
		boolean state = null != ret && ret.state == 1;
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(5);
		msg.getData().putBoolean("RESULT", state);
		msg.sendToTarget();
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(5);
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.getData().putString("ERROR_MSG", ex.getMessage());
		msg.sendToTarget();
	}
}
