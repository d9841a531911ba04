/*
 * Click listener that closes the ReChargeActivity's result dialog, reading resultDialog only when
 * the click arrives.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class BackupDismissListener implements View.OnClickListener {
	final ReChargeActivity backupActivity;

	BackupDismissListener(final ReChargeActivity backupActivity) {
		this.backupActivity = backupActivity;
	}

	@Override
	public void onClick(View v) {
		backupActivity.resultDialog.dismiss();
	}

}
