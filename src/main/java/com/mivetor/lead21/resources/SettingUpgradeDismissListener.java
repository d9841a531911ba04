/*
 * Click handler that holds its SettingActivity so the decline button can reach upgradeDialog,
 * which must exist before the click arrives.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class SettingUpgradeDismissListener implements View.OnClickListener {
	final SettingActivity settingActivity;

	SettingUpgradeDismissListener(final SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	/**
	 * Declining the upgrade only closes upgradeDialog.
	 */
	public void onClick(View view) {
		settingActivity.upgradeDialog.dismiss();
	}
}
