/*
 * Relays book download events to the browse activity's list. Each event's position is looked up in
 * the adapter's viewsByPosition to find the item views bound there, and each view is updated.
 * Progress, finish and failure go through activity methods. Pause and resume changes to the
 * progress view, the adapter refresh and the download state update are posted to the activity's
 * handler. A null status skips the view updates.
 */
package com.mivetor.lead21.resources;

import java.util.HashSet;

import com.mivetor.lead21.util.ErrorToast;

class DownloadListener implements BookBrowseCallbacks.BookBrowseCallback {
	private final UserBookBrowseActivity activity;
	
	DownloadListener(UserBookBrowseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		// Posted to handler so the adapter refresh runs on that handler's thread, not the
		// caller's.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.bookAdapter.notifyDataSetChanged();
			}
		});
		
	}

	@Override
	public void onDownloadStarted(LeadApplication.DownloadStatus status) {
		// Events with a negative position are ignored here. onDownloadFinished and
		// onDownloadFailed pass the position to the lookup without this check.
		if (status != null && status.position >= 0) {
            // A position can map to several views or to none; a null set means nothing is bound
            // there, so nothing is updated.
            HashSet<BookBrowseItemView> views = activity.bookAdapter.viewsByPosition.get(status.position);
            if (views != null) {
	            for (BookBrowseItemView itemView : views) {
	            	activity.updateBookProgress(status.bookId, status.progress, itemView);
	            }
            }
        }
	}

	@Override
	public void onDownloadFinished(LeadApplication.DownloadStatus status) {
		if (status != null) {
			HashSet<BookBrowseItemView> views = 
					activity.bookAdapter.viewsByPosition.get(status.position);
			if (views != null) {
				for (BookBrowseItemView itemView : views) {
					// Each view bound at the position is redrawn for the finished book id through
					// the activity.
					activity.refreshBookView(status.bookId, itemView);
				}
			}
		}
		
		// Runs even when status is null, so the download state is refreshed after every finish
		// event, on the handler's thread.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.updateDownloadState();
			}

		});
	}

	@Override
	public void onDownloadFailed(LeadApplication.DownloadStatus status) {
		if (status != null) {
			HashSet<BookBrowseItemView> views = 
					activity.bookAdapter.viewsByPosition.get(status.position);
			if (views != null) {
				for (BookBrowseItemView itemView : views) {
					// The failure is passed to postDownloadError once for each view bound at the
					// position.
					activity.postDownloadError(status.bookId, itemView);
				}
			}
		}
	}

	@Override
	public void onDownloadPaused(LeadApplication.DownloadStatus status) {
		if (status != null && status.position >= 0) {
            HashSet<BookBrowseItemView> views = activity.bookAdapter.viewsByPosition.get(status.position);
            if (views != null) {
	            for (final BookBrowseItemView itemView : views) {
	            	// A view of the set that now shows another book is skipped.
	            	if (itemView.getBookId() != status.bookId) {
		            	continue;
		            }
	            	
	            	// The view change and the toast are posted to the handler rather than run on
	            	// the caller's thread; itemView is final so the Runnable can capture it.
	            	activity.handler.post(new Runnable() {
						@Override
						public void run() {
							itemView.progressView.setPaused(true);
							itemView.progressView.invalidate();
							ErrorToast.show(R.string.download_is_paused);
						}
					});
	            }
            }
        }
	}

	@Override
	public void onDownloadResumed(LeadApplication.DownloadStatus status) {
		if (status != null && status.position >= 0) {
            HashSet<BookBrowseItemView> views = activity.bookAdapter.viewsByPosition.get(status.position);
            if (views != null) {
	            for (final BookBrowseItemView itemView : views) {
	            	// A view now bound to another book keeps its paused state.
	            	if (itemView.getBookId() != status.bookId) {
		            	continue;
		            }
	            	
	            	activity.handler.post(new Runnable() {
						@Override
						public void run() {
							itemView.progressView.setPaused(false);
							itemView.progressView.invalidate();
							ErrorToast.show(R.string.download_is_resumed);
						}
					});
	            }
            }
        }
	}

}
