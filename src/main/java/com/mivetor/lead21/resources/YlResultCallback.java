/*
 * Callback for PaymentActivity's YL result report that ignores both the reported result and any
 * exception, so nothing reaches the activity.
 */
package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class YlResultCallback extends TwitterAdapter {
	final PaymentActivity paymentActivity;

	YlResultCallback(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void reportYLResult(boolean result) {
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {

	}
}
