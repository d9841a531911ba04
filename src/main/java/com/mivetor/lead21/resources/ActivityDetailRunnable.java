package com.mivetor.lead21.resources;

import twitter4j.ActivityInfo;

/**
 * When run, requests a ticket for the captured activity id through the handler's activity.
 */
class ActivityDetailRunnable implements Runnable {
	private final ActivityDetailActivity.MessageHandler detailTask;
	private final ActivityInfo activityInfo;
	
	ActivityDetailRunnable(final ActivityDetailActivity.MessageHandler detailTask, final ActivityInfo activityInfo){
		this.detailTask = detailTask;
		this.activityInfo = activityInfo;
	}
	
	public void run() {
		detailTask.activity.requestTicket(activityInfo.id);
    }
}
