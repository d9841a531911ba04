/*
 * Turns loaded book data into a total byte size and posts a My Books storage update to the
 * activity's handler.
 */
package com.mivetor.lead21.resources;

import java.util.List;

import com.mivetor.lead21.fragment.BuyFragment;

import twitter4j.Book;

/**
 * Call back routine invoked when book data is loaded.
 * 
 */
class MyBooksLoadListener implements BuyFragment.BookListCallback {

	final MyBooksActivity activity;

	MyBooksLoadListener(MyBooksActivity myBooksActivity) {
		activity = myBooksActivity;
	}

	@Override
	public void onBooksLoaded(List<Book> books) {
		long totalBytes = activity.computeTotalSize(books);
		// Posted through the handler, so the view changes run on its thread.
		activity.handler.post(new UpdateMyBooksStorageTask(this, totalBytes));
	}
}
