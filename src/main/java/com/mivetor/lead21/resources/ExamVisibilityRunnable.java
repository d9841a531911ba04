/*
 * Runs on the profile tab's handler to show the exam button when the exam is not passed and hide
 * it otherwise.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class ExamVisibilityRunnable implements Runnable {
	private final ProfileExamResultCallback profileCallback;
	private final boolean examPassed;
	ExamVisibilityRunnable(final ProfileExamResultCallback profileCallback, final boolean examPassed){
		this.profileCallback = profileCallback;
		this.examPassed = examPassed;
	}
	
	public void run() {
		if (!examPassed) {
			// 只有在没有通过考试的时候，才显示考试的入口
			profileCallback.profileActivity.goExamButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the button's space in the layout.
			profileCallback.profileActivity.goExamButton.setVisibility(View.INVISIBLE);
		}
    }
}
