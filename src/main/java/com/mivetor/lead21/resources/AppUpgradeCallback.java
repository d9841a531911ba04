/*
 * Relays the result of an upgrade check to the activity's handler as message 2. upgrade sends
 * RESULT true with the ApkInfo under APP_UPGRADE_KEY, while onException sends RESULT false and no
 * ApkInfo, so the handler must check RESULT before reading that key.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.ApkInfo;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class AppUpgradeCallback extends TwitterAdapter {

    final UnitBrowseActivity activity;

    AppUpgradeCallback(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void upgrade(ApkInfo apkInfo) {
        Message msg = activity.handler.obtainMessage(2);
        msg.getData().putBoolean("RESULT", true);
        msg.getData().putSerializable("APP_UPGRADE_KEY", apkInfo);
        msg.sendToTarget();
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        super.onException(e, method);
        Message msg = activity.handler.obtainMessage(2);
        msg.getData().putBoolean("RESULT", false);
        msg.sendToTarget();
    }

}
