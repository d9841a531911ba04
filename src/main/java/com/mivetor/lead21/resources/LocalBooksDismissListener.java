/*
 * Cancel button of the local books delete dialog: it only closes the dialog and leaves the
 * selection unchanged.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class LocalBooksDismissListener implements View.OnClickListener {

	final LocalBooksActivity activity;

	LocalBooksDismissListener(LocalBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.deleteDialog.dismiss();
	}
}
