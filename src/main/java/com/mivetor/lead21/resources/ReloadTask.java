/*
 * Runnable that calls the browse activity's reloadBooks when run.
 */
package com.mivetor.lead21.resources;

class ReloadTask implements Runnable {
	private final UserBookBrowseActivity activity;
	
	ReloadTask(UserBookBrowseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.reloadBooks();
	}

}
