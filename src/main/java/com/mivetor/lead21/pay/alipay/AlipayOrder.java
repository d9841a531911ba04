/*
 * Holds the Alipay order parameters that AlipayXmlParser fills and joins them into one string in
 * insertion order. LinkedHashMap keeps that order, so the string follows the order of the server's
 * elements.
 */
package com.mivetor.lead21.pay.alipay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The order handed to Alipay: the parameters the server signed, in the channel's
 * key="value"&key="value" form. The notify url and the sign go URL-encoded.
 */
public class AlipayOrder {
	/**
	 * Shared static state: it is cleared and refilled on every parse, so getOrderInfo always
	 * reflects the last parsed order.
	 */
	static final Map<String, String> params = new LinkedHashMap<String, String>();

	public static String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			if ("notify_url".equals(param.getKey()) || "sign".equals(param.getKey())) {
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			if (info.length() > 0) {
				info.append('&');
			}
			// E.g. partner ab and sign x/y give partner="ab"&sign="x%2Fy".
			info.append(param.getKey()).append("=\"").append(value).append('"');
		}
		return info.toString();
	}
}
