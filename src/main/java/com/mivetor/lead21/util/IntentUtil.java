/*
 * Starts another activity by class from the given one, using a plain explicit Intent with no
 * extras.
 */
package com.mivetor.lead21.util;

import android.app.Activity;
import android.content.Intent;

public class IntentUtil {

	/** Starts the activity of the given class from this one. */
	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}
}
