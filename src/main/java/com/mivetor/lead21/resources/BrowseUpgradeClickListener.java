/*
 * The confirm button of the upgrade dialog. It closes the dialog and hands the ApkInfo it was
 * built with to the app's upgrade service. The dialog must already exist on the screen when it is
 * clicked.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

import twitter4j.ApkInfo;

class BrowseUpgradeClickListener implements View.OnClickListener {
	private final UserBookBrowseActivity activity;
	private final ApkInfo info;
	
	BrowseUpgradeClickListener(UserBookBrowseActivity activity, ApkInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		// Closes the dialog first. It then starts the service for the LEAD_VERSION_UPGRADE action,
		// with the ApkInfo under APP_KEY.
		activity.upgradeDialog.dismiss();

        Intent intent = new Intent("android.intent.action.LEAD_VERSION_UPGRADE");
        // Limiting the intent to this app's package makes it explicit, which the platform requires
        // before startService accepts a service intent that is named by action.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("APP_KEY", info);
        activity.startService(intent);
	}
	
	
}
