/*
 * Turns the client's answer to a ticket request into message 1 on the browse screen's
 * messageHandler. Both the success and the failure reply carry the outcome under RESULT, so the
 * screen handles both in one place.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class BrowseTicketCallback extends TwitterAdapter {
	/**
	 * The screen whose messageHandler receives the replies.
	 */
	private final UserBookBrowseActivity activity;
	
	BrowseTicketCallback(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public void activityGetTicket(boolean success) {
        // Ticket replies go to messageHandler as what = 1, with the outcome under RESULT.
        Message message = activity.messageHandler.obtainMessage(1);
        // success is passed through as given, so a false answer from the server also arrives as a
        // failed result, but without a status code.
        message.getData().putBoolean("RESULT", success);
        message.sendToTarget();
    }
    
    @Override
    public void onException(TwitterException ex, TwitterMethod method) {
        // The failure reply also carries the exception's status code under ERROR_CODE.
        Message message = activity.messageHandler.obtainMessage(1);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", ex.getStatusCode());
        message.sendToTarget();
    }
}
