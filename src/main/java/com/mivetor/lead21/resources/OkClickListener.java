/*
 * Click listener that closes ActivityDetailActivity's cannotJoinDialog.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * The left button of the cannot-join dialog: closes the dialog.
 */
class OkClickListener implements View.OnClickListener {

	final ActivityDetailActivity activity;

	OkClickListener(ActivityDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Reads the field at click time, so it must point to the dialog being shown.
		activity.cannotJoinDialog.dismiss();
	}
}
