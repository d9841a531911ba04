/*
 * Handles the logout reply for SettingActivity. A reply deletes the local session and sends code 1
 * with RESULT, while an exception sends only RESULT false.
 */
package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class SettingLogoutCallback extends TwitterAdapter {
	final SettingActivity settingActivity;

	SettingLogoutCallback(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	@Override
	public void logout(boolean result) {
		// The stored session is deleted even when result is false; this needs userSession to be
		// set.
		settingActivity.database.deleteUserSession(settingActivity.userSession.uid);
		android.os.Message msg = settingActivity.handler
				.obtainMessage(1);
		msg.getData().putBoolean("RESULT", result);
		msg.sendToTarget();
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		super.onException(ex, method);
		android.os.Message msg = settingActivity.handler
				.obtainMessage(1);
		msg.getData().putBoolean("RESULT", false);
		msg.sendToTarget();
	}
}
