/*
 * Pulls the text between "resultStatus={" and the next closing brace. parse must run before
 * getResultStatus, which stays null if parse was never called or the key or brace is missing.
 */
package com.mivetor.lead21.pay.alipay;

/**
 * Alipay's answer, "resultStatus={9000};memo={...};result={...}"; 9000 means paid.
 */
public class AlipayResult {
	private static final String STATUS_KEY = "resultStatus={";

	private final String content;
	private String resultStatus;

	public AlipayResult(String content) {
		this.content = content;
	}

	public void parse() {
		if (content == null) {
			return;
		}
		int start = content.indexOf(STATUS_KEY);
		if (start >= 0) {
			start += STATUS_KEY.length();
			int end = content.indexOf('}', start);
			// E.g. "resultStatus={9000};memo={}" gives start 14, end 18 and status "9000"; an
			// empty pair gives "".
			if (end >= start) {
				resultStatus = content.substring(start, end);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
