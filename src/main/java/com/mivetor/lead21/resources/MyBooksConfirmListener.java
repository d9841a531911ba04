/*
 * Closes the delete dialog, then removes the selected books through the My Books activity's
 * adapter.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Delete dialog OK button handler.
 * 
 */
class MyBooksConfirmListener implements View.OnClickListener {

	final MyBooksActivity activity;

	MyBooksConfirmListener(MyBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog is gone before deletion runs.
		activity.deleteDialog.dismiss();
		activity.bookAdapter.deleteSelected();
	}
}
