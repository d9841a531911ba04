/*
 * Runnable that finishes the browse activity when it is run.
 */
package com.mivetor.lead21.resources;

class FinishActivityTask implements Runnable {
	private final UserBookBrowseActivity activity;
	
	FinishActivityTask(UserBookBrowseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
