/*
 * Closes the browse screen's result dialog on a tap; the dialog is read at click time.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Click handler that dismisses the activity's result dialog.
 */
class DismissResultDialogListener implements View.OnClickListener {
	private final UserBookBrowseActivity activity;
	
	DismissResultDialogListener(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.resultDialog.dismiss();
	}
}
