/*
 * Captures a message handler and an ActivityInfo so that, when run, the handler's activity
 * requests a ticket for that activity's id.
 */
package com.mivetor.lead21.resources;

import twitter4j.ActivityInfo;

class ActivityDetailRunnable implements Runnable {
	private final ActivityDetailActivity.MessageHandler handler;
	private final ActivityInfo activityInfo;
	
	ActivityDetailRunnable(final ActivityDetailActivity.MessageHandler handler, final ActivityInfo activityInfo){
		this.handler = handler;
		this.activityInfo = activityInfo;
	}
	
	public void run() {
		handler.activity.requestTicket(activityInfo.id);
    }
}
