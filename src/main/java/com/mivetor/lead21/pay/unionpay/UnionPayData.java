/*
 * An immutable pair that UnionPayLauncher reads from UnionPayOrder.requestData; create fixes the
 * action, so only the environment varies between instances.
 */
package com.mivetor.lead21.pay.unionpay;

/**
 * What the UnionPay plugin is started with besides the order: its command and the environment
 * the order belongs to.
 */
public class UnionPayData {
	final String action;
	final int env;

	private UnionPayData(String action, int env) {
		this.action = action;
		this.env = env;
	}

	public static UnionPayData create(int env) {
		return new UnionPayData("cmd_pay_plugin", env);
	}
}
