/*
 * Runnable that shows a toast saying the named book's download has started.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.util.ErrorToast;

/**
 * 显示toast 已经开始下载
 */
class ShowDownloadingToastTask implements Runnable {

	final LeadApplication application;

	final BookRecord book;

	ShowDownloadingToastTask(LeadApplication application, BookRecord book) {
		this.application = application;
		this.book = book;
	}

	@Override
	public void run() {
		// The book and its bookInfo must be non-null when this runs, since neither is checked
		// here.
		ErrorToast.show(application.getString(R.string.in_downloading, book.bookInfo.name));
	}
}
