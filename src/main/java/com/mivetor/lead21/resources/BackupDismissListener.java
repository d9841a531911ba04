package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Only dismisses the backup activity's dialog.
 */
class BackupDismissListener implements View.OnClickListener {
	final ReChargeActivityBackup backupActivity;

	BackupDismissListener(final ReChargeActivityBackup backupActivity) {
		this.backupActivity = backupActivity;
	}

	@Override
	public void onClick(View v) {
		backupActivity.dialog.dismiss();
	}

}
