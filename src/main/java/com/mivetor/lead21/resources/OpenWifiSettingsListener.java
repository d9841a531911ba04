/*
 * Closes the application's network dialog and opens the system Wi-Fi settings screen from the
 * given activity.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Dismisses the network dialog and opens the WIFI settings.
 * 
 */
class OpenWifiSettingsListener implements View.OnClickListener {

	final LeadApplication application;
	final Activity activity;

	OpenWifiSettingsListener(LeadApplication application, Activity activity) {
		this.application = application;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The dialog is held by the application, not the activity, so it is dismissed there before
		// leaving for settings.
		application.networkDialog.dismiss();
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		activity.startActivity(intent);
	}
}
