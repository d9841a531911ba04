/*
 * Runnable that rewrites the My Books selection label with the activity's current selected count.
 */
package com.mivetor.lead21.resources;

class UpdateMyBooksSelectionTask implements Runnable {

	final MyBooksActivity activity;

	UpdateMyBooksSelectionTask(MyBooksActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.selectionText.setText(activity.getString(
				R.string.my_book_sel, activity.selectedCount));
	}
}
