/*
 * Button listener that closes the activity detail screen's message dialog.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Reads messageDialog at click time, so the field must be set by then.
 */
class MessageDialogDismissListener implements View.OnClickListener {

	final ActivityDetailActivity activity;

	MessageDialogDismissListener(ActivityDetailActivity activityDetailActivity) {
		activity = activityDetailActivity;
	}

	@Override
	public void onClick(View v) {
		// Closes messageDialog and changes nothing else.
		activity.messageDialog.dismiss();

	}

}
