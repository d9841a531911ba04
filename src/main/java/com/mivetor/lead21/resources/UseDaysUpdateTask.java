/*
 * Runnable that reports one use day for the current session through asyncLead. Once the callback
 * reports success, it stores latestDay in the preferences under "latestDay".
 */
package com.mivetor.lead21.resources;

import android.content.SharedPreferences;

import twitter4j.TwitterAdapter;

class UseDaysUpdateTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final SharedPreferences preferences;
	private final long latestDay;
	
	UseDaysUpdateTask(UserBookBrowseActivity activity, 
			SharedPreferences preferences, long latestDay) {
		this.activity = activity;
		this.preferences = preferences;
		this.latestDay = latestDay;
	}

	public void run() {
        // If asyncLead is null, nothing is sent and the stored day stays unchanged.
        if (activity.asyncLead != null) {
        	activity.asyncLead.updateUseDays(1, true,
        			activity.userSession.sessionId,
			new TwitterAdapter() {
				@Override
				public void useDaysUpdated(boolean result) {
					if (result) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("latestDay", latestDay);
						// commit writes synchronously on the thread the callback runs on.
						editor.commit();
					}
				}
			});
        }
    }
}
