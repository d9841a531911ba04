package com.mivetor.lead21.resources;

/**
 * The outcome of a server call answered through Lead21ResponseHandle: state 0 is success, any
 * other value is the server's status code.
 */
public class Result {

	public final int state;

	public Result(int state) {
		this.state = state;
	}

	public boolean hasError() {
		return state != 0;
	}
}
