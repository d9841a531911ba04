/*
 * Cancel button of the My Books delete dialog: it only closes the dialog and leaves the selection
 * unchanged.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class MyBooksDismissListener implements View.OnClickListener {

	final MyBooksActivity activity;

	MyBooksDismissListener(MyBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.deleteDialog.dismiss();
	}
}
