/*
 * Cancel button of SettingActivity's logout dialog: it only closes logoutDialog, and sends or
 * clears nothing.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class SettingLogoutDismissListener implements View.OnClickListener {
	final SettingActivity settingActivity;

	SettingLogoutDismissListener(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	public void onClick(View view) {
		settingActivity.logoutDialog.dismiss();
	}
}
