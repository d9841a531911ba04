/*
 * Feeds a wealth list to the profile tab. The golden count is updated before MSG_COIN_COUNT is
 * sent, so the handler sees the new count, and the list is saved afterwards.
 */
package com.mivetor.lead21.resources;

import java.util.List;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.Wealth;

class ProfileWealthCallback extends TwitterAdapter {
	final ProfileTabActivity profileActivity;
	ProfileWealthCallback(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	@Override
	public void getWealthList(List<Wealth> wealthList) {
		profileActivity.updateGoldenCount(wealthList);
		android.os.Message msg = profileActivity.handler
				.obtainMessage(ProfileTabActivity.MSG_COIN_COUNT);
		msg.getData().putBoolean("RESULT", true);
		msg.sendToTarget();
		profileActivity.database.saveWealthList(wealthList);
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		android.os.Message msg = profileActivity.handler
				.obtainMessage(ProfileTabActivity.MSG_COIN_COUNT);
		// Failures send MSG_COIN_COUNT with RESULT false and the status code as ERROR_CODE,
		// leaving the count and the stored list untouched.
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.sendToTarget();
	}
}
