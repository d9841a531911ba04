/*
 * On a successful use-day update, saves the runnable's timestamp as latestDay with a synchronous
 * commit; a false result leaves latestDay unchanged.
 */
package com.mivetor.lead21.resources;

import android.content.SharedPreferences;

import twitter4j.TwitterAdapter;

class UseDaysCallback extends TwitterAdapter {

    final UseDayRunnable owner;

    UseDaysCallback(UseDayRunnable runnable) {
        super();
        this.owner = runnable;
    }

    @Override
    public void useDaysUpdated(boolean result) {
        if (result) {
            SharedPreferences.Editor editor = owner.preferences.edit();
            editor.putLong("latestDay", owner.timestamp);
            editor.commit();
        }
    }

}
