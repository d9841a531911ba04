/*
 * Shows the delete dialog on click only when at least one book is selected; otherwise the click
 * does nothing.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class MyBooksActionListener implements View.OnClickListener {
	final MyBooksActivity activity;

	MyBooksActionListener(MyBooksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.selectedCount > 0) {
			activity.showDeleteDialog();
		}
	}
}
