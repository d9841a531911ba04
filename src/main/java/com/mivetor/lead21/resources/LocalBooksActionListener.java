package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Opens the delete dialog when books are selected.
 * 
 */
class LocalBooksActionListener implements View.OnClickListener {
	final LocalBooksActivity activity;

	LocalBooksActionListener(LocalBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// With no books selected the click is ignored and no delete dialog appears.
		if (activity.selectedCount > 0) {
			activity.showDeleteDialog();
		}
	}
}
