/*
 * On click, asks the server for the user's exam results and lets ExamResultCallback decide whether
 * to open the exam.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;
import android.view.View;

class ProfileExamClickListener implements View.OnClickListener {
	final ProfileTabActivity profileActivity;
	ProfileExamClickListener(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	
	public void onClick(View v) {
		// Without a session id nothing happens; the tab's cached session is used, not a fresh one.
		if (null != profileActivity.userSession
				&& !TextUtils.isEmpty(profileActivity.userSession.sessionId)) {
			profileActivity.asyncLead.getExamResults(
					profileActivity.userSession.sessionId,
					new ExamResultCallback(this));
		}
	}
}
