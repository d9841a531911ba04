/*
 * Closes the activity's cannot-join dialog when its right button is tapped.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * The right button of the cannot-join dialog: closes the dialog.
 */
class CancelClickListener implements View.OnClickListener {

	/**
	 * The dialog field is read at click time, so the dialog must have been created and assigned by
	 * then.
	 */
	final ActivityDetailActivity activity;

	CancelClickListener(ActivityDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cannotJoinDialog.dismiss();
	}
}
