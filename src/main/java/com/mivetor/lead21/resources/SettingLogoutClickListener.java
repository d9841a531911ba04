package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Confirming logout closes the dialog and then calls requestLogout.
 */
class SettingLogoutClickListener implements View.OnClickListener {
	final SettingActivity settingActivity;

	SettingLogoutClickListener(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	public void onClick(View view) {
		settingActivity.logoutDialog.dismiss();
		settingActivity.requestLogout();
	}
}
