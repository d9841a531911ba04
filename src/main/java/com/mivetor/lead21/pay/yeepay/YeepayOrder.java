/*
 * Both fields are reset and refilled by YeepayXmlParser on each parse and stay null when its
 * document lacks them.
 */
package com.mivetor.lead21.pay.yeepay;

/**
 * The Yeepay order under way: the pay page with the order's parameters, and the order id whose
 * state is asked afterwards.
 */
public class YeepayOrder {
	public static String payUrl;
	public static String orderId;
}
