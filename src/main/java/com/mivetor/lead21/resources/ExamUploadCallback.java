/*
 * Handles the server's answer to an exam upload: on success the local exam row is removed through
 * the content provider, and on failure an error toast names the exam.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.util.ErrorToast;

import twitter4j.TwitterAdapter;

class ExamUploadCallback extends TwitterAdapter {
	private final ProfileTabActivity.ExamUploadTask uploadTask;
	private final int examId;


    ExamUploadCallback(final ProfileTabActivity.ExamUploadTask uploadTask, final int examId){
		this.uploadTask = uploadTask;
		this.examId = examId;
	}

	@Override
	public void examUploaded(boolean result) {
		// For examId 7 the delete selection is the ExamTable.EXAM_ID column name followed by =7,
		// so only that exam's rows are removed.
		if (result) {
			// 销毁该考试记录
			uploadTask.activity.getContentResolver().delete(
					Lead21Provider.EXAM_URI, AccountDatabase.ExamTable.EXAM_ID + "="
							+ examId, null);
		} else {
			ErrorToast.show("Failed to upload exam " + examId);
		}
	}
}
