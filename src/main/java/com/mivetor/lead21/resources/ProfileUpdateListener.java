/*
 * Saves the session returned by a profile edit into the login activity's database; a null session
 * and any exception are both ignored.
 */
package com.mivetor.lead21.resources;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

/**
 * Profile update action listener.
 * 
 */
class ProfileUpdateListener extends TwitterAdapter {

	final LoginActivity activity;

	ProfileUpdateListener(LoginActivity loginActivity) {
		activity = loginActivity;
	}

	@Override
	public void editProfile(UserSession session) {
		if (session != null) {
			activity.database.updateUserSession(session);
		}
	}

	/**
	 * Errors are swallowed, so the database keeps the old profile.
	 */
	@Override
	public void onException(TwitterException twitterException,
			TwitterMethod method) {
	}
}
