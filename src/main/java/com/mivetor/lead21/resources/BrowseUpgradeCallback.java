/*
 * Turns the client's upgrade-check answer into message 2 on the browse screen's messageHandler. A
 * success reply carries the ApkInfo, and a failure reply carries only RESULT false. The screen
 * reads the ApkInfo only when RESULT is true.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.ApkInfo;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class BrowseUpgradeCallback extends TwitterAdapter {
	private final UserBookBrowseActivity activity;
	
	BrowseUpgradeCallback(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void upgrade(ApkInfo info) {
        // Upgrade replies use what = 2. On success the ApkInfo travels in the bundle under
        // APP_UPGRADE_KEY.
        Message message = activity.messageHandler.obtainMessage(2);
        message.getData().putBoolean("RESULT", true);
        // The ApkInfo is stored as a Serializable, so the screen reads it back with
        // getSerializable and a cast.
        message.getData().putSerializable("APP_UPGRADE_KEY", info);
        message.sendToTarget();
    }
    
    @Override
    public void onException(TwitterException te, TwitterMethod method) {
        // The base handler runs first. A failure message with RESULT false and no ApkInfo is then
        // sent.
        super.onException(te, method);
        Message message = activity.messageHandler.obtainMessage(2);
        message.getData().putBoolean("RESULT", false);
        message.sendToTarget();
    }
}
