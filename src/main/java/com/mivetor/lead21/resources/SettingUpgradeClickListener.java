/*
 * Confirming the upgrade dialog closes it and starts a service by action, handing it the ApkInfo
 * captured at construction.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

import twitter4j.ApkInfo;

class SettingUpgradeClickListener implements View.OnClickListener {
	final SettingActivity settingActivity;
	final ApkInfo apkInfo;

	SettingUpgradeClickListener(final SettingActivity settingActivity,
			final ApkInfo apkInfo) {
		this.settingActivity = settingActivity;
		this.apkInfo = apkInfo;
	}

	@Override
	public void onClick(View view) {
		settingActivity.upgradeDialog.dismiss();
		Intent intent = new Intent(
				"android.intent.action.LEAD_VERSION_UPGRADE");
		// setPackage limits the implicit action to this app's own components.
		intent.setPackage(settingActivity.getPackageName());
		intent.putExtra("APP_KEY", apkInfo);
		settingActivity.startService(intent);
	}
}
