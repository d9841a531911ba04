/*
 * Closes the delete dialog, then removes the selected local books through the activity's adapter.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Delete dialog OK button handler.
 * 
 */
class LocalBooksConfirmListener implements View.OnClickListener {

	final LocalBooksActivity activity;

	LocalBooksConfirmListener(LocalBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog is gone before deletion runs.
		activity.deleteDialog.dismiss();
		activity.bookAdapter.deleteSelected();
	}
}
