/*
 * Static fields shared between parser and launcher: the parser fills orderInfo and transactionId,
 * and the launcher reads requestData. Each parse replaces the map, so only one payment is held at
 * a time.
 */
package com.mivetor.lead21.pay.unionpay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The UnionPay payment under way: how the plugin is asked, the server's order fields and the
 * order id reported back to the server afterwards.
 */
public class UnionPayOrder {
	public static UnionPayData requestData;
	public static Map<String, String> orderInfo = new LinkedHashMap<String, String>();
	public static String transactionId;
}
