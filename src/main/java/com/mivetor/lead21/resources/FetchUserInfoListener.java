/*
 * Second step of third-party login, run after authorization succeeds. It copies the fetched
 * platform profile into the login activity's ThirdParty record, creating it if needed, and takes
 * the access token from the kept authorization result. It then logs in with type 2 and asks the
 * social service to bind the platform.
 */
package com.mivetor.lead21.resources;

import com.umeng.socialize.controller.listener.SocializeListeners;

import twitter4j.ThirdParty;

/**
 * Fetch user info callback listener.
 * 
 */
class FetchUserInfoListener implements SocializeListeners.FetchUserListener {
	final LoginAuthListener parent;

	final com.umeng.socialize.bean.m authInfo;

	FetchUserInfoListener(LoginAuthListener parent,
			com.umeng.socialize.bean.m authInfo) {
		this.parent = parent;
		this.authInfo = authInfo;
	}

	@Override
	public void a() {

	}

	@Override
	public void a(int status, com.umeng.socialize.bean.n user) {
		// A null user or null profile ends the flow silently, with no login attempt.
		if (user != null && user.c != null) {
			if (parent.activity.thirdParty == null) {
				parent.activity.thirdParty = new ThirdParty();
			}
			parent.activity.thirdParty.username = user.c.c();
			parent.activity.thirdParty.headurl = user.c.e();
			// Any value other than MALE, including null, is stored as F.
			parent.activity.thirdParty.gender = (user.c.d() == com.umeng.socialize.bean.c.MALE ? "M" : "F");
			parent.activity.thirdParty.social_uid = user.c.f();
			parent.activity.thirdParty.access_token = authInfo.b_3;
			// Platforms other than these three leave media_type unchanged.
			if (parent.platform == com.umeng.socialize.bean.g.TENCENT) {
				parent.activity.thirdParty.media_type = "qqweibo";
			} else if (parent.platform == com.umeng.socialize.bean.g.QZONE) {
				parent.activity.thirdParty.media_type = "qqdenglu";
			} else if (parent.platform == com.umeng.socialize.bean.g.SINA) {
				parent.activity.thirdParty.media_type = "sinaweibo";
			}
			// Type 2 is the value LoginResultListener treats as a third-party login, copying
			// gender, nickname and avatar from this record.
			parent.activity.loginWith(2,
					parent.activity.thirdParty);
			parent.activity.socialService.b(parent.activity, parent.platform,
					new BindCompletionListener(this));
		}

	}

}
