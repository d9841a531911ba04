/*
 * Handles the server's login reply. On success it stores the session in the application, sends a
 * true result to the login activity's handler, clears cached user data when needed, saves the
 * session and then calls onLoggedIn. On failure it sends a false result with the error code.
 */
package com.mivetor.lead21.resources;

import android.os.Message;
import android.text.TextUtils;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

/**
 * Login result callback routine.
 * 
 */
class LoginResultListener extends TwitterAdapter {

	final int loginType;

	final LoginActivity activity;

	LoginResultListener(LoginActivity activity, int loginType) {
		this.loginType = loginType;
		this.activity = activity;
	}

	@Override
	public void login(UserSession session) {
		// A null session ends the callback without any message, so the activity gets no result.
		if (session == null) {
			return;
		}
		// For a third-party login the profile fields come from the ThirdParty record filled by
		// FetchUserInfoListener; gender becomes 1 for M and 0 otherwise.
		if (2 == loginType) {
			session.gender = "M"
					.equals(activity.thirdParty.gender) ? 1
					: 0;
			session.nickName = activity.thirdParty.username;
			session.imgUrlMedium = activity.thirdParty.headurl;
		}
		// 将session保存, 并设置是否游客的标志为false
		LeadApplication application = LeadApplication.getInstance();
		application.setUserSession(session);
		application.setGuest(false);

		// 登录结果发给loginActivity处理
		Message message = activity.handler
				.obtainMessage(LoginActivity.MSG_LOGIN);
		message.getData().putBoolean("RESULT", true);
		message.sendToTarget();

		// 判断缓存session跟需要保存的session是否有需要清除缓存的情况: 登录账号不同或其他
		UserSession cacheSession = activity.database.loadAccount();
		// Data is cleared when there is no cached session, its session id is empty, its expire
		// time is anything but -1, or its uid differs; a cached session with expire time -1 and
		// the same uid keeps its data.
		if (cacheSession == null
				|| TextUtils.isEmpty(cacheSession.sessionId)
				|| (cacheSession.expireTime != -1 || !session.uid
						.equals(cacheSession.uid))) {
			activity.database.clearUserData();
		}

		// 保存session
		activity.database.saveUserSession(session);

		// Called last, after the session has been saved to the database.
		application.onLoggedIn();
	}

	@Override
	public void onException(TwitterException twitterException,
			TwitterMethod method) {
		super.onException(twitterException, method);

		// The activity tells failure from success by the RESULT flag on the same MSG_LOGIN
		// message.
		Message message = activity.handler
				.obtainMessage(LoginActivity.MSG_LOGIN);
		message.getData().putBoolean("RESULT", false);
		message.getData().putInt("ERROR_CODE",
				twitterException.getStatusCode());
		message.sendToTarget();
	}
}
