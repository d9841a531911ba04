/*
 * Builds and shows an AlertDialog in one call, leaving out the icon, custom view and negative
 * button when they are not asked for.
 */
package com.mivetor.lead21.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtils {

	/**
	 * Shows an alert. An icon or view of 0 / null is left out; the negative button is shown only
	 * when showNegative is set.
	 */
	public static AlertDialog showDialog(Context context, int iconRes, String title, String message,
			int positiveRes, int negativeRes, View view, boolean showNegative,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		// Title, message and the positive button are always set, even when title or message is
		// null.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveRes, positive);
		if (iconRes != 0) {
			builder.setIcon(iconRes);
		}
		if (view != null) {
			builder.setView(view);
		}
		if (showNegative) {
			// With showNegative false, negativeRes and the negative listener are ignored.
			builder.setNegativeButton(negativeRes, negative);
		}
		// show() creates and displays the dialog and returns it, so the caller can dismiss it
		// later.
		return builder.show();
	}
}
