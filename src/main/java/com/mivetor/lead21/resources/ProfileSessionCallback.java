/*
 * Applies a fetched user session to the profile tab. The handler gets MSG_USER_INFO with RESULT,
 * and a non-null session is merged with the current one, made the application's session and saved
 * to the database.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

class ProfileSessionCallback extends TwitterAdapter {
	final ProfileTabActivity profileActivity;
	ProfileSessionCallback(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	@Override
	public void getSingleBase(UserSession session) {
		// A null session is reported as a failure, like an exception, and changes nothing.
		if (null == session) {
			android.os.Message msg = profileActivity.handler
					.obtainMessage(ProfileTabActivity.MSG_USER_INFO);
			msg.getData().putBoolean("RESULT", false);
			msg.sendToTarget();
		} else {
			android.os.Message msg = profileActivity.handler
					.obtainMessage(ProfileTabActivity.MSG_USER_INFO);
			msg.getData().putBoolean("RESULT", true);
			msg.sendToTarget();
			// The new session takes the current sessionId, and keeps the old medium image URL when
			// its own is empty; this reads profileActivity.userSession, which must be non-null
			// here.
			session.sessionId = profileActivity.userSession.sessionId;
			if (TextUtils.isEmpty(session.imgUrlMedium)) {
				session.imgUrlMedium = profileActivity.userSession.imgUrlMedium;
			}
			profileActivity.userSession = session;
			LeadApplication.getInstance().setUserSession(profileActivity.userSession);
			profileActivity.database.updateUserSession(session);
		}
	}

	@Override
	public void onException(TwitterException ex, TwitterMethod method) {
		// The adapter's own exception handling runs before the failure message is sent.
		super.onException(ex, method);
		android.os.Message msg = profileActivity.handler
				.obtainMessage(ProfileTabActivity.MSG_USER_INFO);
		msg.getData().putBoolean("RESULT", false);
		msg.sendToTarget();
	}
}
