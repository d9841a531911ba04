/*
 * Copies a page of activity entries from the client into the detail screen's shared activityInfos
 * list and then signals the screen's handler. Both the success reply and the failure reply use the
 * same message code, so the screen tells them apart only by the boolean result. The failure reply
 * also carries the HTTP status code.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import java.util.List;

import twitter4j.ActivityInfo;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Keeps the received page of activities in activityInfos, then reports to handler as what = 1
 * with the outcome under KEY_RESULT.
 */
class ActivityPageListCallback extends TwitterAdapter {

	final ActivityDetailActivity activity;

	ActivityPageListCallback(ActivityDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void activityGetPageList(List<ActivityInfo> activityInfos) {
		// The list is cleared first, so a null page leaves the screen with no entries rather than
		// with the previous page.
		activity.activityInfos.clear();
		if (activityInfos != null) {
			activity.activityInfos.addAll(activityInfos);
		}
		Message message = activity.handler.obtainMessage(1);
		message.getData().putBoolean(BaseActivity.KEY_RESULT, true);
		message.sendToTarget();
	}

	@Override
	public void onException(TwitterException e, TwitterMethod method) {
		Message message = activity.handler.obtainMessage(1);
		message.getData().putBoolean(BaseActivity.KEY_RESULT, false);
		// The status code travels under KEY_ERROR_CODE.
		message.getData().putInt(BaseActivity.KEY_ERROR_CODE, e.getStatusCode());
		message.sendToTarget();
	}
}
