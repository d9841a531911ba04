package com.mivetor.lead21.resources;

import android.util.Log;

/*
 * Wrapper class around android logging class. Log messages are prefixed with
 * the id and name of the calling thread.
 */
public class Logger {

	static final public String TAG = "LEAD21";

	public static final boolean VERBOSE_ENABLED = false;

	public static final boolean ERROR_ENABLED = true;

	public static final boolean INFO_ENABLED = false;

	public static final boolean WARN_ENABLED = false;

	public static final boolean TRACE_ENABLED = false;

	private static String formatArray(String[] args) {

		String result = null;
		// An empty array gives "[]". Otherwise {"a","b"} gives "[a, b]".
		if (args.length == 0) {
			result = "[]";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			// The last element is appended after the loop so no separator trails it.
			for (int i = 0; i < args.length - 1; i++) {
				sb.append(args[i]).append(",").append(" ");
			}

			sb.append(args[args.length - 1]).append("]");
			result = sb.toString();
		}
		return result;
	}

	private static String formatMessage(String format, Object... args) {

		// String array arguments are replaced in place by their text form
		for (int i = 0; i < args.length; i++) {
			// Without this, String.format would print the array's identity instead of its
			// contents. An args array passed in directly is changed in place.
			if (args[i] instanceof String[]) {
				args[i] = formatArray((String[]) args[i]);
			}
		}

		// Throws when format and args disagree, such as %d with a String.
		String message = String.format(format, args);
		// Thread 1 named main with text "x" gives "[1,main] x".
		return "[" + Long.toString(Thread.currentThread().getId()) + ","
				+ Thread.currentThread().getName() + "]" + " " + message;
	}

	/**
	 * Method for debug level logging; disabled.
	 * */
	public static void debug(String format, Object... args) {
	}

	/**
	 * Method for error level logging
	 * */
	public static void error(String format, Object... args) {
		String message = formatMessage(format, args);

		Log.e(TAG, message);
	}

	/**
	 * Method for info level logging; disabled.
	 * */
	public static void info(String format, Object... args) {
	}

	public static void printTrace() {
		/*
		 * Print the current stack trace
		 */
		Logger.info("----------  TRACE -------------");
		StackTraceElement[] traceElements = new Exception().getStackTrace();
		for (StackTraceElement traceElement : traceElements) {
			Logger.info(" >>" + traceElement.toString());
		}
	}
}
