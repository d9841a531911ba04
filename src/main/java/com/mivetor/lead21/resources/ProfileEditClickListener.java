/*
 * Opens profile editing for a logged-in user and the login screen otherwise.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

class ProfileEditClickListener implements View.OnClickListener {
	final ProfileTabActivity profileActivity;
	ProfileEditClickListener(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	
	public void onClick(View v) {
		// The session is reread from the application first, so a login made elsewhere counts; a
		// null session or an empty sessionId leads to LoginActivity.
		profileActivity.userSession = LeadApplication.getInstance().getUserSession();
		if (null != profileActivity.userSession
				&& !TextUtils.isEmpty(profileActivity.userSession.sessionId)) {
			Intent intent = new Intent(profileActivity,
					EditProfileActivity.class);
			profileActivity.startActivityForResult(intent,
					ProfileTabActivity.REQUEST_EDIT_PROFILE);
		} else {
			profileActivity.launchActivity(LoginActivity.class);
		}
	}
}
