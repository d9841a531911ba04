/*
 * Runnable that shows a toast saying a book could not be decompressed, with the book's name filled
 * into the string resource.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;

import com.mivetor.lead21.util.ErrorToast;

/**
 * 解压失败
 */
class ShowDecompressFailedToastTask implements Runnable {

	final LeadApplication application;

	final BookRecord book;

	ShowDecompressFailedToastTask(LeadApplication application, BookRecord book) {
		this.application = application;
		this.book = book;
	}

	@Override
	public void run() {
		// Falls back to an empty name when the book, its info or its name is missing, so the toast
		// still shows.
		String name = "";
		if (book != null && book.bookInfo != null
				&& !TextUtils.isEmpty(book.bookInfo.name)) {
			name = book.bookInfo.name;
		}
		ErrorToast.show(application.getString(R.string.not_decompress, name));
	}
}
