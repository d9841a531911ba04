/*
 * Passes an upgrade check to SettingActivity's handler under code 2. Success carries the ApkInfo
 * as a Serializable under APP_UPGRADE_KEY, and failure carries only RESULT false.
 */
package com.mivetor.lead21.resources;

import twitter4j.ApkInfo;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class SettingUpgradeCallback extends TwitterAdapter {
	final SettingActivity settingActivity;

	SettingUpgradeCallback(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	@Override
	public void upgrade(ApkInfo apkInfo) {
		android.os.Message msg = settingActivity.handler
				.obtainMessage(2);
		msg.getData().putBoolean("RESULT", true);
		// The ApkInfo is passed on as received for the handler to read.
		msg.getData().putSerializable("APP_UPGRADE_KEY", apkInfo);
		msg.sendToTarget();
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		super.onException(ex, method);
		android.os.Message msg = settingActivity.handler
				.obtainMessage(2);
		msg.getData().putBoolean("RESULT", false);
		msg.sendToTarget();
	}
}
