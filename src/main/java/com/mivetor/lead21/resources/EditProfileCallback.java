/*
 * Turns the client's edit-profile answer, which arrives on the client's thread, into
 * MSG_EDIT_PROFILE on the edit screen's handler. The handler then dismisses the progress dialog
 * and either saves the session or shows an error.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

class EditProfileCallback extends TwitterAdapter {

	final EditProfileActivity activity;

	EditProfileCallback(EditProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void editProfile(UserSession session) {
		Message message = activity.handler.obtainMessage(EditProfileActivity.MSG_EDIT_PROFILE);
		// A null session from the server counts as a failure, but it is still put in the bundle.
		message.getData().putBoolean("RESULT", session != null);
		message.getData().putSerializable(EditProfileActivity.KEY_SESSION, session);
		message.sendToTarget();
	}

	@Override
	public void onException(TwitterException e, TwitterMethod method) {
		// The base handler runs before the failure message; the status code lets the screen choose
		// whether to show a toast.
		super.onException(e, method);
		Message message = activity.handler.obtainMessage(EditProfileActivity.MSG_EDIT_PROFILE);
		message.getData().putBoolean("RESULT", false);
		message.getData().putInt("ERROR_CODE", e.getStatusCode());
		message.sendToTarget();
	}
}
