/*
 * Groups the two listener contracts through which LeadApplication's download queue reports to a
 * book grid. A grid passes one BookBrowseCallback to startDownload or attachDownload. If that same
 * object also implements BookBrowseListener, it is told when the server takes the
 * finished-download report.
 */
package com.mivetor.lead21.resources;

/**
 * Holds the download callback types of the book grid.
 */
public final class BookBrowseCallbacks {

	/**
	 * Only a holder of nested types, so it is never instantiated.
	 */
	private BookBrowseCallbacks() {
	}

	/**
	 * Download events for the grid cells at status.position (LeadApplication calls these on any
	 * thread; the grid posts to its handler).
	 */
	public interface BookBrowseCallback {

		/** The cells are bound again. */
		void onRefresh();

		/** The download of status.bookId runs: called as it starts and as status.progress (0-100) advances. */
		void onDownloadStarted(LeadApplication.DownloadStatus status);

		/** The download of status.bookId ended: its progress is cleared and the cells are bound again. */
		void onDownloadFinished(LeadApplication.DownloadStatus status);

		/** The download of status.bookId failed: the grid shows the "cannot download" toast. */
		void onDownloadFailed(LeadApplication.DownloadStatus status);

		/** The download of status.bookId was paused. */
		void onDownloadPaused(LeadApplication.DownloadStatus status);

		/** The download of status.bookId goes on again. */
		void onDownloadResumed(LeadApplication.DownloadStatus status);
	}

	/** Told when the server has taken the report of a finished download. */
	public interface BookBrowseListener {
		/**
		 * onBookDownloadCompleted hands this on only when the grid's download callback also
		 * implements it; otherwise null is passed.
		 */
		void onDownloaded();
	}
}
