/*
 * First step of third-party login. On status 200 it asks the social service to fetch the user's
 * info and passes the authorization result along; any other status shows a login failure toast.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.util.ErrorToast;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Third-party authorization listener.
 * 
 */
class LoginAuthListener implements SocializeListeners.SocializeClientListener {

	final LoginActivity activity;

	/**
	 * Read later by FetchUserInfoListener to choose the media type and the platform to bind.
	 */
	final com.umeng.socialize.bean.g platform;

	LoginAuthListener(LoginActivity activity,
			com.umeng.socialize.bean.g platform) {
		this.activity = activity;
		this.platform = platform;
	}

	@Override
	public void a(int status, com.umeng.socialize.bean.m authResult) {
		if (status == 200) {
			// 授权成功
			activity.socialService.a(activity,
					new FetchUserInfoListener(this, authResult));
		} else {
			// Login failed.
			ErrorToast.show(R.string.login_failed_msg);
		}
	}

	@Override
	public void a() {
	}
}
