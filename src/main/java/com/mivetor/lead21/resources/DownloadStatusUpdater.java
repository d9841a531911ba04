/*
 * Runnable that writes a download status into one book row through the content resolver, then
 * starts the next download when none is running.
 */
package com.mivetor.lead21.resources;

import android.content.ContentValues;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;

class DownloadStatusUpdater implements Runnable {

	final LeadApplication application;

	final long status;

	final long bookId;

	DownloadStatusUpdater(LeadApplication application, long status,
			long bookId) {
		this.application = application;
		this.status = status;
		this.bookId = bookId;
	}

	@Override
	public void run() {
		ContentValues values = new ContentValues();
		values.put(AccountDatabase.BookColumns.STATUS, status);
		// The where clause joins the column to the numeric id, so only that book's row changes and
		// no selection arguments are needed.
		application.getContentResolver().update(
				Lead21Provider.BOOK_URI,
				values,
				AccountDatabase.BookColumns.ID + "=" + bookId, null);
		// Checked after the update, so the next download starts only when the application flag
		// says nothing is downloading.
		if (!application.downloading) {
			application.startNextDownload();
		}

	}
}
