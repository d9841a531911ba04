// Stands in for the Alipay SDK (com.alipay.android.app.sdk.AliPay), a billing stand-in: it answers "cancelled" (6001)
// unless a test has called LeadServer.setChannelPaid(1, true); then the lead21 server counts the order (out_trade_no) as
// paid by Alipay and the answer is 9000.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import twitter4j.LeadServer;

public class AliPay {
	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocks until the payment ends; answers resultStatus={code};memo={text};result={text}. */
	public String pay(String orderInfo) {
		String orderId = orderInfo == null ? "" : orderInfo.replaceAll("(?s).*out_trade_no=\"([^\"]*)\".*", "$1");
		if (LeadServer.isChannelPaid(1) && LeadServer.getInstance().channelPaid(orderId, 1)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={cancelled};result={}";
	}
}
