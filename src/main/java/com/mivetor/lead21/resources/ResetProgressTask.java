/*
 * Runnable that sets an item view's progress bar back to zero and hides it with View.GONE, so the
 * bar also takes no layout space.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class ResetProgressTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final BookBrowseItemView itemView;

	ResetProgressTask(UserBookBrowseActivity activity, 
			BookBrowseItemView itemView) {
		this.activity = activity;
		this.itemView = itemView;
	}

	@Override
	public void run() {
		itemView.progressView.setProgress(0);
        itemView.progressView.setVisibility(View.GONE);
	}
	
	
}
