/*
 * Marks a book as downloaded once a download reports success, then notifies an optional browse
 * callback.
 */
package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;

/**
 * Download completion listener.
 * 
 */
class DownloadCompletionListener extends TwitterAdapter {

	final LeadApplication application;

	final BookRecord book;

	final BookBrowseCallbacks.BookBrowseListener callback;

	DownloadCompletionListener(LeadApplication application, BookRecord book,
			BookBrowseCallbacks.BookBrowseListener callback) {
		this.application = application;
		this.book = book;
		this.callback = callback;
	}

	@Override
	public void reportDownloaded(boolean success) {
		if (success) {
			// Set before the callback runs, so the callback sees the new status; a failed download
			// changes nothing.
			book.downloadStatus = 1;
			if (callback != null) {
				callback.onDownloaded();
			}
		}
	}
}
