/*
 * Runs the application's deferred work on the looper it is given. LeadApplication.onCreate passes
 * the main looper, so each message code ends in one LeadApplication method on the main thread.
 */
package com.mivetor.lead21.resources;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages posted to the application's looper.
 * 
 */
class ApplicationMessageHandler extends Handler {

	final LeadApplication application;

	ApplicationMessageHandler(LeadApplication application, Looper target) {
		// The target looper decides which thread handleMessage runs on.
		super(target);
		this.application = application;
	}

	@Override
	public void handleMessage(Message m) {
		// what 0 needs no obj, 1 expects a Uri in obj and 2 a Long book ID. Other codes are
		// ignored.
		switch (m.what) {

		case 0:
			application.openBookReader();
			break;
		case 1: {
			// Message 1 is sent by startDownload with the archive's parsed address.
			Uri uri = (Uri) m.obj;
			application.showDownloadToast(uri);
			break;
		}
		case 2:
			// Unboxing throws if obj is null or not a Long.
			long bookId = (Long) m.obj;
			application.onBookDownloadCompleted(bookId);
			break;
		}
	}

}
