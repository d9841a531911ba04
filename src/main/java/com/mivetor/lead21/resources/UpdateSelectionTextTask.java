/*
 * Runnable that rewrites the local books selection label with the activity's current selected
 * count.
 */
package com.mivetor.lead21.resources;

class UpdateSelectionTextTask implements Runnable {

	final LocalBooksActivity activity;

	UpdateSelectionTextTask(LocalBooksActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.selectionText.setText(activity.getString(
				R.string.my_book_sel, activity.selectedCount));
	}
}
