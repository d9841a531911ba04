package com.mivetor.lead21.resources;

import android.content.DialogInterface;

/**
 * Once the single-login dialog is gone, a later 20119 on this screen is handled again.
 */
class SingleLoginDismissListener implements DialogInterface.OnDismissListener {
	final BaseActivity activity;

	SingleLoginDismissListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.handlingSingleLogin = false;
	}
}
