/*
 * Reports one use day for the current session: when a service exists it calls updateUseDays(1,
 * true, sessionId) with a UseDaysCallback, which stores timestamp in preferences on success. With
 * no service, nothing is sent or saved.
 */
package com.mivetor.lead21.resources;

import android.content.SharedPreferences;

class UseDayRunnable implements Runnable {

    final long timestamp;

    final SharedPreferences preferences;

    final UnitBrowseActivity activity;

    UseDayRunnable(UnitBrowseActivity activity, SharedPreferences preferences, long timestamp) {
        super();
        this.activity = activity;
        this.preferences = preferences;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        if (activity.service != null) {
            activity.service.updateUseDays(1, true, activity.userSession.sessionId,
                    new UseDaysCallback(this));
        }
    }

}
