/*
 * Turns a wealth-list reply into a ReChargeActivity update. The golden count is refreshed first,
 * then message code 2 tells the handler whether the call worked, and on success the list is also
 * stored in the database.
 */
package com.mivetor.lead21.resources;

import java.util.List;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.Wealth;

class BackupWealthCallback extends TwitterAdapter {
	final ReChargeActivity backupActivity;

	BackupWealthCallback(final ReChargeActivity backupActivity) {
		this.backupActivity = backupActivity;
	}

	@Override
	public void getWealthList(List<Wealth> wealthList) {
		backupActivity.updateGoldenCount(wealthList);
		android.os.Message msg = backupActivity.handler
				.obtainMessage(2);
		msg.getData().putBoolean("RESULT", true);
		msg.sendToTarget();
		backupActivity.database.saveWealthList(wealthList);
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		// Failures also use code 2, but with RESULT false and the exception's status code as
		// ERROR_CODE; the count and the stored list stay unchanged.
		android.os.Message msg = backupActivity.handler
				.obtainMessage(2);
		msg.getData().putBoolean("RESULT", false);
		msg.getData().putInt("ERROR_CODE", ex.getStatusCode());
		msg.sendToTarget();
	}
}
