/*
 * Each click builds a new explicit Intent for ReChargeActivity from the profile tab, with no
 * extras.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

/**
 * Opens ReChargeActivity with REQUEST_WEALTH so the tab receives its result.
 */
class ProfileRechargeClickListener implements View.OnClickListener {
	final ProfileTabActivity profileActivity;
	ProfileRechargeClickListener(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	
	public void onClick(View v) {
		Intent intent = new Intent(profileActivity,
				ReChargeActivity.class);
		// The REQUEST_WEALTH code marks this return in the tab's activity results, apart from
		// REQUEST_EDIT_PROFILE.
		profileActivity.startActivityForResult(intent,
				ProfileTabActivity.REQUEST_WEALTH);
	}
}
