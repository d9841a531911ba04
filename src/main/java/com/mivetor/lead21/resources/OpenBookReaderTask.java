/*
 * Runnable that starts BookReaderActivity for one book, passing its id, folder name, name and
 * reading progress as intent extras.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;

/**
 * 
 * 跳转至阅读器
 * 
 */
class OpenBookReaderTask implements Runnable {

	final LeadApplication application;

	final Activity activity;

	final BookRecord book;

	final String folderName;

	OpenBookReaderTask(LeadApplication application, Activity activity,
			BookRecord book, String folderName) {
		this.application = application;
		this.activity = activity;
		this.book = book;
		this.folderName = folderName;
	}

	@Override
	public void run() {
		Intent intent = new Intent(activity, BookReaderActivity.class);
		// The reader only receives these values under the exact keys it reads.
		intent.putExtra("book_id", book.bookInfo.bookId);
		intent.putExtra("book_folder_name", folderName);
		intent.putExtra("book_name", book.bookInfo.name);
		intent.putExtra("reading_progress", book.readingProgress);
		// Started from an activity context, so no new-task flag is needed, unlike starting from
		// the application context.
		activity.startActivity(intent);
	}
}
