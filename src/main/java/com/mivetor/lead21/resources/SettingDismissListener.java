package com.mivetor.lead21.resources;

import android.view.View;

class SettingDismissListener implements View.OnClickListener {
	final SettingActivity settingActivity;

	SettingDismissListener(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	public void onClick(View view) {
		settingActivity.logoutDialog.dismiss();
	}
}
