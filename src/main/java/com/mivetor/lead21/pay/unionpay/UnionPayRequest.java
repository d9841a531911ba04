/*
 * Wraps each order field in an element named by its key, in the map's iteration order, inside a
 * upomp root that carries env. Values are escaped with htmlEncode and keys are not; e.g. {a=1&2}
 * with env 1 ends env="1"><a>1&amp;2</a></upomp>.
 */
package com.mivetor.lead21.pay.unionpay;

import android.text.TextUtils;

import java.util.Map;

/**
 * Builds the plugin's LanchPay request from the server's order fields.
 */
public class UnionPayRequest {

	public static String build(Map<String, String> orderInfo, int env) {
		StringBuilder xml = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\" version=\"1.0.0\" env=\"")
				.append(env).append("\">");
		for (Map.Entry<String, String> field : orderInfo.entrySet()) {
			xml.append('<').append(field.getKey()).append('>').append(TextUtils.htmlEncode(field.getValue()))
					.append("</").append(field.getKey()).append('>');
		}
		return xml.append("</upomp>").toString();
	}
}
