package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Relays golden-pay results to the handler under what code 4. Success and failure share that code, so
 * the handler must read RESULT; only failures carry ERROR_CODE and ERROR_MSG.
 */
class GoldenPayCallback extends TwitterAdapter {
	final PaymentActivity paymentActivity;

	GoldenPayCallback(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void orderGoldenPay(String serialId) {
		paymentActivity.handlePayResult(serialId);
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(4);
		msg.getData().putBoolean("RESULT", true);
		msg.sendToTarget();
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(4);
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.getData().putString("ERROR_MSG", ex.getMessage());
		msg.sendToTarget();
	}
}
