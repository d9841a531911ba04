/*
 * Receives the result of binding a social platform after the user info fetch; both callbacks
 * ignore their arguments.
 */
package com.mivetor.lead21.resources;

import com.umeng.socialize.controller.listener.SocializeListeners;

class BindCompletionListener implements SocializeListeners.SocializeClientListener {

	/**
	 * Kept from the creating listener, but neither callback reads it.
	 */
	final FetchUserInfoListener parent;

	BindCompletionListener(FetchUserInfoListener parent) {
		this.parent = parent;
	}

	@Override
	public void a(int status, com.umeng.socialize.bean.m resultInfo) {
	}

	@Override
	public void a() {
	}
}
