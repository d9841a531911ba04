/*
 * Runnable that shows an item view's progress bar if it is hidden and sets it to the given value.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UpdateProgressTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final BookBrowseItemView itemView;
	private final int progress;
	
	UpdateProgressTask(UserBookBrowseActivity activity, 
			BookBrowseItemView itemView, int progress) {
		this.activity = activity;
		this.itemView = itemView;
		this.progress = progress;
	}

	@Override
	public void run() {
		ProgressView progressView = itemView.progressView;
        // If the item view has no progress bar, the update is dropped.
        if (progressView == null) {
        	return ;
        }
        
        // Visibility is changed only when needed, so a bar that is already showing only gets the
        // new value.
        if (progressView.getVisibility() != View.VISIBLE) {
            progressView.setVisibility(View.VISIBLE);
        }
        progressView.setProgress(progress);
	}
}
