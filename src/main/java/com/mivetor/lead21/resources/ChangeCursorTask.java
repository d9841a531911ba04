/*
 * Runnable that, when run, gives the stored cursor to the book adapter's changeCursor, so the
 * cursor swap can be handed to a handler or queue.
 */
package com.mivetor.lead21.resources;

import android.database.Cursor;

class ChangeCursorTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final Cursor cursor;

	ChangeCursorTask(UserBookBrowseActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		activity.bookAdapter.changeCursor(cursor);
	}
}
