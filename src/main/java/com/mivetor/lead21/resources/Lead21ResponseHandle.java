/*
 * A base for one-off server requests that want their answer on the main thread. The client calls
 * the TwitterAdapter methods on its own thread, and each override posts either onSuccess with the
 * unwrapped value or onFailure with a Result code to the main looper. Only exam fetch, exam upload
 * and ticket replies are routed.
 */
package com.mivetor.lead21.resources;

import android.os.Handler;
import android.os.Looper;

import twitter4j.Exam;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * A server callback that hands its answer to onSuccess, or a failure to onFailure, on the main
 * thread. It is a TwitterAdapter, so AsyncLead takes it wherever it takes the other callbacks.
 */
@SuppressWarnings("unchecked")
public abstract class Lead21ResponseHandle<T> extends TwitterAdapter {

	/**
	 * Bound to the main looper explicitly, so the handle can be created on any thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected abstract void onSuccess(T data);

	protected void onFailure(Result result) {
	}

	private void success(final Object data) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The cast is unchecked: each override chooses what T must be. getExamination
				// sends an Exam, examUploaded sends Boolean.TRUE and activityGetTicket sends a
				// Result.
				onSuccess((T) data);
			}
		});
	}

	private void failure(final Result result) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				onFailure(result);
			}
		});
	}

	@Override
	public void getExamination(Exam exam) {
		success(exam);
	}

	@Override
	public void examUploaded(boolean result) {
		if (result) {
			success(Boolean.TRUE);
		} else {
			// An upload the server rejects reaches onFailure with code -1.
			failure(new Result(-1));
		}
	}

	@Override
	public void activityGetTicket(boolean result) {
		// A ticket refusal is still delivered to onSuccess, as Result(-1); only exceptions reach
		// onFailure.
		success(new Result(result ? 0 : -1));
	}

	@Override
	public void onException(TwitterException e, TwitterMethod method) {
		// The HTTP status code of the exception becomes the Result code.
		failure(new Result(e.getStatusCode()));
	}
}
