/*
 * A Dialog with no system title that inflates custom_dialog and fills its title, message and two
 * buttons from the constructor arguments. The resource constructor turns ids into strings and
 * delegates to the String one. setButton decides each button's visibility and text. The right
 * button's default text depends on whether both listeners were given.
 */
package com.mivetor.lead21.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivetor.lead21.resources.R;

/**
 * The app's dialog: a title, a message and up to two buttons. A button shows only with a
 * listener; a button without text reads OK (the left one, or a single one) or Cancel (the right
 * one beside a left one). The listeners close the dialog themselves.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, boolean cancelable, String leftText, String rightText,
			String title, String message, View.OnClickListener leftListener,
			View.OnClickListener rightListener, boolean cancelOnTouchOutside) {
		super(context);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		setCancelable(cancelable);
		// A dialog that cannot be cancelled is never cancelled by an outside touch, whatever
		// cancelOnTouchOutside says.
		setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
		((TextView) findViewById(R.id.custom_dialog_title)).setText(title);
		((TextView) findViewById(R.id.custom_dialog_message)).setText(message);
		// Only with both buttons present does the right one fall back to Cancel.
		boolean both = leftListener != null && rightListener != null;
		setButton((Button) findViewById(R.id.custom_dialog_left), leftText, android.R.string.ok, leftListener);
		// E.g. only a right listener: the left button is hidden and the right one reads OK. Both
		// listeners: left reads OK, right reads Cancel.
		setButton((Button) findViewById(R.id.custom_dialog_right), rightText,
				both ? android.R.string.cancel : android.R.string.ok, rightListener);
	}

	/** The same with string resources; 0 stands for no text. */
	public CustomDialog(Context context, boolean cancelable, int leftTextRes, int rightTextRes,
			int titleRes, int messageRes, View.OnClickListener leftListener,
			View.OnClickListener rightListener, boolean cancelOnTouchOutside) {
		this(context, cancelable, text(context, leftTextRes), text(context, rightTextRes),
				text(context, titleRes), text(context, messageRes), leftListener, rightListener,
				cancelOnTouchOutside);
	}

	private static String text(Context context, int res) {
		// 0 gives an empty string. setButton treats that as no text and uses the default, while
		// title and message simply show empty.
		return res == 0 ? "" : context.getString(res);
	}

	private void setButton(Button button, String text, int defaultText, View.OnClickListener listener) {
		if (listener == null) {
			// GONE, not INVISIBLE, so the hidden button takes no room in the layout.
			button.setVisibility(View.GONE);
			return;
		}
		if (TextUtils.isEmpty(text)) {
			button.setText(defaultText);
		} else {
			button.setText(text);
		}
		// The button only calls the listener; the dialog does not close unless the listener
		// dismisses it.
		button.setOnClickListener(listener);
	}
}
