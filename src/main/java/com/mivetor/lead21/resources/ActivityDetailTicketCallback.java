/*
 * The adapter hooks run on whatever thread the library calls them from, and each one hands its
 * outcome to the activity's handler, so the reply is handled on that handler's thread. Both paths
 * send what = 2, but a failure message carries no activity id.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Ticket replies for ActivityDetailActivity go to handler as what = 2, the outcome under
 * KEY_RESULT and the activity's id under KEY_ACTIVITY_ID; a failure also carries the status code
 * under KEY_ERROR_CODE.
 */
class ActivityDetailTicketCallback extends TwitterAdapter {

	final ActivityDetailActivity activity;
	final long activityId;

	ActivityDetailTicketCallback(ActivityDetailActivity activity, long activityId) {
		this.activity = activity;
		this.activityId = activityId;
	}

	@Override
	public void activityGetTicket(boolean result) {
		// obtainMessage returns a pooled Message already targeted at this handler, so sendToTarget
		// needs no handler argument.
		Message message = activity.handler.obtainMessage(2);
		message.getData().putBoolean(BaseActivity.KEY_RESULT, result);
		message.getData().putLong(ActivityDetailActivity.KEY_ACTIVITY_ID, activityId);
		message.sendToTarget();
	}

	@Override
	public void onException(TwitterException e, TwitterMethod method) {
		Message message = activity.handler.obtainMessage(2);
		message.getData().putBoolean(BaseActivity.KEY_RESULT, false);
		message.getData().putInt(BaseActivity.KEY_ERROR_CODE, e.getStatusCode());
		message.sendToTarget();
	}
}
