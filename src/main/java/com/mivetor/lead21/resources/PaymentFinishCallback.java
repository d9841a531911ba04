package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Reports order completion to the handler under what code 0.
 */
class PaymentFinishCallback extends TwitterAdapter {
	final PaymentActivity paymentActivity;

	PaymentFinishCallback(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void orderFinish(boolean result) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(0);
		msg.getData().putBoolean("RESULT", result);
		msg.sendToTarget();
		// In payMode 0 the stored cart is emptied and the current list stored as bought books,
		// whatever result says.
		if (paymentActivity.payMode == PaymentActivity.MODE_GOLDEN) {
			paymentActivity.database.deleteCartBooks();
			paymentActivity.database.updateBooks(paymentActivity.books);
		}
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		android.os.Message msg = paymentActivity.handler
				.obtainMessage(0);
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.getData().putString("ERROR_MSG", ex.getMessage());
		msg.sendToTarget();
	}
}
