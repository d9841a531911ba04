package com.mivetor.lead21.resources;

import java.util.List;

import twitter4j.ExamResult;
import twitter4j.TwitterAdapter;

class ProfileExamResultCallback extends TwitterAdapter {
	final ProfileTabActivity profileActivity;
	ProfileExamResultCallback(final ProfileTabActivity profileActivity){
		this.profileActivity = profileActivity;
	}
	@Override
	public void getExamResults(List<ExamResult> results) {
		boolean isFinished = false;
		if (null != results) {
			for (ExamResult r : results) {
				if (r.type == 1) {
					isFinished = true;
				}
			}
		}
		// Same type 1 rule as ExamResultCallback, but the button's visibility is set through
		// the activity's handler instead.
		profileActivity.handler.post(new ExamVisibilityRunnable(this,isFinished));
	}
}
