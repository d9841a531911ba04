/*
 * Click listener that closes the activity's upgrade dialog; the dialog field is read at click
 * time, so it must be set by then.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class DismissUpgradeListener implements View.OnClickListener {
	private final UserBookBrowseActivity activity;
	
	DismissUpgradeListener(UserBookBrowseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.upgradeDialog.dismiss();
	}
	
	
}
