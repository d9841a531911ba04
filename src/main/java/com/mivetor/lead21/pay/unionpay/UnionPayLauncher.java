/*
 * Targets the plugin activity by class name inside this app's own package. It sends the request as
 * UTF-8 bytes along with the command and environment from UnionPayOrder.requestData, which must be
 * set before start or a NullPointerException follows. The reply returns to the calling activity
 * with request code 10.
 */
package com.mivetor.lead21.pay.unionpay;

import android.app.Activity;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

/**
 * Starts the UnionPay plugin (shipped inside the app) with the request; it answers through
 * onActivityResult with its own XML under "xml".
 */
public class UnionPayLauncher {
	private static final String PLUGIN_ACTIVITY = "com.unionpay.upomp.lthj.plugin.ui.MainActivity";
	private static final int REQUEST_UNIONPAY = 10;

	public void start(Activity activity, String request) throws UnsupportedEncodingException {
		Intent intent = new Intent();
		intent.setClassName(activity.getPackageName(), PLUGIN_ACTIVITY);
		intent.putExtra("action_cmd", UnionPayOrder.requestData.action);
		intent.putExtra("env", UnionPayOrder.requestData.env);
		intent.putExtra("merchantPackageName", activity.getPackageName());
		// The named charset is why start declares UnsupportedEncodingException.
		intent.putExtra("xml", request.getBytes("UTF-8"));
		activity.startActivityForResult(intent, REQUEST_UNIONPAY);
	}
}
