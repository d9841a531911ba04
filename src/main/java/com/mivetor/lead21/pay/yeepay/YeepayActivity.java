/*
 * Loads the page named by the YEEPAY_URL_KEY string extra in a WebView under the payment title.
 * Nothing here reads the page's outcome.
 */
package com.mivetor.lead21.pay.yeepay;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivetor.lead21.resources.BaseActivity;
import com.mivetor.lead21.resources.R;

/**
 * Shows the Yeepay pay page; the payment screen asks the server for the order state once this
 * closes.
 */
public class YeepayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yeepay);
		setActionBarTitle(R.string.payment_title);
		WebView webView = (WebView) findViewById(R.id.yeepay_web_view);
		// Enabled before loading, so the pay page's scripts run from the first load.
		webView.getSettings().setJavaScriptEnabled(true);
		// keeps the page's own links inside this view
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("YEEPAY_URL_KEY"));
	}
}
