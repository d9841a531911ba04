// Stands in for the UnionPay (UPOMP) payment plugin's screen, a billing stand-in: it answers respCode 9999 (not paid)
// unless a test has called LeadServer.setChannelPaid(4, true); then the lead21 server counts the order
// (merchantOrderId) as paid by UnionPay and the answer is 0000. The answer goes back as XML under "xml".
package com.unionpay.upomp.lthj.plugin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import twitter4j.LeadServer;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] request = getIntent().getByteArrayExtra("xml");
		String xml = request == null ? "" : new String(request, StandardCharsets.UTF_8);
		String orderId = xml.replaceAll("(?s).*<merchantOrderId>([^<]*)</merchantOrderId>.*", "$1");
		boolean paid = xml.contains("<merchantOrderId>") && LeadServer.isChannelPaid(4)
				&& LeadServer.getInstance().channelPaid(orderId, 4);
		String answer = "<upomp application=\"LanchPay.Rsp\" version=\"1.0.0\"><merchantOrderId>" + orderId
				+ "</merchantOrderId><respCode>" + (paid ? "0000" : "9999") + "</respCode><respDesc>"
				+ (paid ? "paid" : "not paid") + "</respDesc></upomp>";
		setResult(RESULT_OK, new Intent().putExtra("xml", answer.getBytes(StandardCharsets.UTF_8)));
		finish();
	}
}
