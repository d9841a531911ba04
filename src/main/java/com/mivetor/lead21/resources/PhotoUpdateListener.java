/*
 * After a photo upload succeeds, deletes the temporary photo file if it still exists; a failed
 * upload goes to the adapter's default handling and keeps the file.
 */
package com.mivetor.lead21.resources;

import java.io.File;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

/**
 * Photo update action listener.
 * 
 */
class PhotoUpdateListener extends TwitterAdapter {

	final LoginActivity activity;

	final File photoFile;

	PhotoUpdateListener(LoginActivity loginActivity, File tempFile) {
		activity = loginActivity;
		photoFile = tempFile;
	}

	@Override
	public void updatePhoto(UserSession session) {
		// A null file or one already gone is skipped.
		if (photoFile != null && photoFile.exists()) {
			photoFile.delete();
		}
	}

	@Override
	public void onException(TwitterException twitterException,
			TwitterMethod twitterMethod) {
		super.onException(twitterException, twitterMethod);
	}
}
