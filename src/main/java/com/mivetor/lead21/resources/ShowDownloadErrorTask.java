package com.mivetor.lead21.resources;

import twitter4j.Book;

import com.mivetor.lead21.util.ErrorToast;

class ShowDownloadErrorTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final long bookId;
	
	ShowDownloadErrorTask(UserBookBrowseActivity activity, long bookId) {
		this.activity = activity;
		this.bookId = bookId;
	}

	@Override
	public void run() {
		// Falls back to a generic message when the id is not in bookById. Otherwise the message
		// names the book.
		Book book = activity.bookById.get(bookId);
		String message = null;
		if (book == null) {
			message = activity.getString(R.string.book_cannot_download_error);
		} else {
			message = activity.getString(R.string.book_cannot_download, book.name);
		}
		
		ErrorToast.show(message);
	}
}
