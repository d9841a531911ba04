/*
 * Runnable that shows a toast saying a book's download has finished, filling in the book's name.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;

import com.mivetor.lead21.util.ErrorToast;

/**
 * 显示toast 下载已完成
 */
class ShowDownloadFinishedToastTask implements Runnable {

	final LeadApplication application;

	final BookRecord book;

	ShowDownloadFinishedToastTask(LeadApplication application, BookRecord book) {
		this.application = application;
		this.book = book;
	}

	@Override
	public void run() {
		// Starts from the default name resource and replaces it only when the book has a non-empty
		// name, so a missing book or info still gives a readable toast.
		String name = application
				.getString(R.string.download_book_name_default);
		if (book != null && book.bookInfo != null
				&& !TextUtils.isEmpty(book.bookInfo.name)) {
			name = book.bookInfo.name;
		}
		ErrorToast.show(application.getString(R.string.download_finished,
				name));
	}
}
