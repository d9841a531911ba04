package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Confirm button of BaseActivity's single-login dialog: closes it and opens the login screen.
 */
class SingleLoginConfirmListener implements View.OnClickListener {
	final BaseActivity activity;

	SingleLoginConfirmListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.singleLoginDialog.dismiss();
		activity.navigateToLogin();
	}
}
