/*
 * Decides, after an exam click, whether to open the exam: if no returned result has type 1,
 * ExaminationActivity is started from the profile tab.
 */
package com.mivetor.lead21.resources;

import java.util.List;

import twitter4j.ExamResult;
import twitter4j.TwitterAdapter;

class ExamResultCallback extends TwitterAdapter {
	final ProfileExamClickListener clickListener;
	ExamResultCallback(final ProfileExamClickListener clickListener){
		this.clickListener = clickListener;
	}
	@Override
	public void getExamResults(List<ExamResult> results) {
		// A null or empty list counts as not finished, so the exam opens.
		boolean isFinished = false;
		if (null != results) {
			for (ExamResult r : results) {
				if (r.type == 1) {
					isFinished = true;
				}
			}
		}
		if (!isFinished) {
			ExaminationActivity.start(clickListener.profileActivity);
		}
	}
}
