/*
 * Shows short toasts from any thread by posting them to a handler on the main looper. The
 * no-argument and resource forms resolve a string and pass it on to the String form.
 */
package com.mivetor.lead21.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;

/**
 * Short toasts on the application context. Callable from any thread: the toast is posted to the
 * main thread.
 */
public class ErrorToast {
	/**
	 * Created once when the class loads; because it is bound to the main looper, it works no
	 * matter which thread first touches the class.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** The general network error. */
	public static void show() {
		show(R.string.network_error);
	}

	public static void show(int messageRes) {
		// The resource is resolved on the caller's thread, before anything is posted.
		show(LeadApplication.getInstance().getString(messageRes));
	}

	public static void show(final String message) {
		// The toast is always posted, even from the main thread, so it appears once the current
		// message is done rather than during this call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LeadApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
