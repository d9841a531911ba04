package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;

/**
 * Download start listener; the event is ignored.
 * 
 */
class DownloadStartListener extends TwitterAdapter {

	final LeadApplication application;

	DownloadStartListener(LeadApplication application) {
		this.application = application;
	}

	/**
	 * Left empty: the begin report is ignored whatever canStart is.
	 */
	@Override
	public void reportDownloadBegin(boolean canStart) {
	}
}
