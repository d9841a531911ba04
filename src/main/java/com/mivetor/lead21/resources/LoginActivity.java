/*
 * Signs the user in either by account and password or through a social platform, and returns the
 * session to the screen that started it. A click either calls loginWith(1) directly or calls
 * authorize, whose listener chain ends in loginWith(2, ...). LoginHandler handles the MSG_LOGIN
 * reply and calls finishLogin on success. loginType, account and password are kept in fields
 * between the request and that reply. finishLogin uses them to decide whether to save the
 * credentials or send the platform's profile and photo.
 */
package com.mivetor.lead21.resources;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.umeng.socialize.controller.UMSocialService;

import twitter4j.ThirdParty;
import twitter4j.UserSession;

/**
 * Login with account and password (type 1) or a third-party platform (type 2). Success hands
 * the session back to the screen that asked for the login under RESULT.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Not private, so code outside this class can post the login result to handler under this what
	 * value.
	 */
	static final int MSG_LOGIN = 1;
	/**
	 * Request code for the registration screen, matched in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 1;

	LoginHandler handler;
	/**
	 * Read by finishLogin for the platform's photo URL after a type 2 login.
	 */
	ThirdParty thirdParty;
	UMSocialService socialService;

	private EditText accountInput;
	private EditText passwordInput;
	private String account;
	private String password;
	private int loginType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setActionBarTitle(R.string.login_title);
		handler = new LoginHandler();
		socialService = com.umeng.socialize.controller.c.a("com.umeng.login",
				com.umeng.socialize.controller.a_2.SOCIAL);
		accountInput = (EditText) findViewById(R.id.login_account);
		passwordInput = (EditText) findViewById(R.id.login_password);
		// The account and password saved by the last login; a kick-out clears them.
		accountInput.setText(NicknameEvents.getAccount());
		passwordInput.setText(NicknameEvents.getPassword());
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forget_pwd).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		findViewById(R.id.login_sina).setOnClickListener(this);
		findViewById(R.id.login_tencent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			// The account is trimmed but the password is not, so spaces in a password are kept and
			// sent.
			account = accountInput.getText().toString().trim();
			password = passwordInput.getText().toString();
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
				ErrorToast.show(R.string.login_empty_msg);
			} else {
				loginWith(1, null);
			}
			break;
		case R.id.login_register:
			startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
			break;
		case R.id.login_forget_pwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		case R.id.login_qq:
			authorize(com.umeng.socialize.bean.g.QZONE);
			break;
		case R.id.login_sina:
			authorize(com.umeng.socialize.bean.g.SINA);
			break;
		case R.id.login_tencent:
			authorize(com.umeng.socialize.bean.g.TENCENT);
			break;
		}
		// The base class sees every click as well, after the switch.
		super.onClick(v);
	}

	/**
	 * LoginAuthListener goes on to FetchUserInfoListener, which calls loginWith(2, thirdParty).
	 */
	private void authorize(com.umeng.socialize.bean.g platform) {
		// Checked before authorizing, so no platform page opens without a network.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
		} else {
			socialService.a(this, platform, new LoginAuthListener(this, platform));
		}
	}

	void loginWith(int type, ThirdParty thirdParty) {
		// Checked again here because the platform path reaches this method later, from a listener.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
			return;
		}
		// Stored for finishLogin, which runs later from LoginHandler.
		loginType = type;
		showProgress(R.string.login_now_title, false);
		// Any type other than 2 is treated as an account login; both paths report through
		// LoginResultListener, which is given the type.
		if (type == 2) {
			asyncLead.thirdPartyLogin(thirdParty, new LoginResultListener(this, type));
		} else {
			asyncLead.login(account, password, new LoginResultListener(this, type));
		}
	}

	private void finishLogin() {
		// Expects the session to be stored in the application by the time MSG_LOGIN reports
		// success.
		UserSession session = LeadApplication.getInstance().getUserSession();
		if (loginType == 2) {
			// The platform's nickname and photo go to the server after the login.
			asyncLead.editProfile(session.sessionId, session.nickName, session.gender,
					new ProfileUpdateListener(this));
			// TextUtils.isEmpty treats null as empty, so a missing or empty photo URL skips the
			// upload.
			if (!TextUtils.isEmpty(thirdParty.headurl)) {
				new PhotoUploadTask(session.sessionId).execute(thirdParty.headurl);
			}
		} else {
			// Only account logins save their credentials; onCreate fills them into the form next
			// time.
			NicknameEvents.setAccount(account);
			NicknameEvents.setPassword(password);
		}
		Intent data = new Intent();
		// The caller reads the session under KEY_RESULT; putExtra accepts UserSession only because
		// it is Serializable or Parcelable.
		data.putExtra(KEY_RESULT, session);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A registration signs the user in, so the login is done too.
		if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
			// Passes on the registration screen's intent, which already carries the session under
			// KEY_RESULT.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN:
				// Drops any further MSG_LOGIN messages still queued, so a duplicate reply cannot
				// finish or show a message a second time.
				removeMessages(MSG_LOGIN);
				dismissProgress();
				// A missing KEY_RESULT reads as false and counts as a failed login.
				if (msg.getData().getBoolean(KEY_RESULT)) {
					finishLogin();
				} else {
					ErrorToast.show(R.string.login_failed_msg);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Fetches the platform's photo into a temporary file for PhotoUpdateListener, which deletes it
	 * once the server has it.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, File> {
		private final String sessionId;

		PhotoUploadTask(String sessionId) {
			this.sessionId = sessionId;
		}

		@Override
		protected File doInBackground(String... urls) {
			try {
				// Each call creates a new, uniquely named .jpg in the cache directory, so two
				// downloads never share a file.
				File file = File.createTempFile("photo", ".jpg", getCacheDir());
				FileUtils.copyURLToFile(new URL(urls[0]), file);
				return file;
			} catch (Exception e) {
				Log.e(TAG, "photo download failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			if (file != null) {
				// sessionId was captured when the task was created, so the upload uses this
				// login's session.
				asyncLead.updatePhoto(sessionId, file, new PhotoUpdateListener(LoginActivity.this, file));
			}
		}
	}
}
