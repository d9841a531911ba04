/*
 * Checks the three fields locally, then sends the change through asyncLead with the session id;
 * the reply is handled by handler as MSG_UPDATE_PASSWORD. A progress dialog covers the request
 * until that message arrives.
 */
package com.mivetor.lead21.resources;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;

import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.UserSession;

/**
 * Change password: the current one, the new one and its repeat.
 */
public class UpdatePwdActivity extends BaseActivity {

	private static final int MSG_UPDATE_PASSWORD = 1;

	EditText oldPasswordInput;
	EditText newPasswordInput;
	EditText repeatInput;
	boolean passwordVisible;
	UpdatePwdHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		setActionBarTitle(R.string.update_pwd_title);
		handler = new UpdatePwdHandler();
		oldPasswordInput = (EditText) findViewById(R.id.update_pwd_old);
		newPasswordInput = (EditText) findViewById(R.id.update_pwd_new);
		repeatInput = (EditText) findViewById(R.id.update_pwd_repeat);
		findViewById(R.id.update_pwd_visible).setOnClickListener(new PasswordVisibilityListener(this));
		findViewById(R.id.update_pwd_submit).setOnClickListener(new UpdatePwdSubmitListener(this));
	}

	void submitPassword() {
		String oldPassword = oldPasswordInput.getText().toString();
		String newPassword = newPasswordInput.getText().toString();
		String repeatPassword = repeatInput.getText().toString();
		UserSession session = LeadApplication.getInstance().getUserSession();
		// Checks run in order: any empty field, then a new password differing from its repeat,
		// then session or network; the first that fails shows its toast and nothing is sent.
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)
				|| TextUtils.isEmpty(repeatPassword)) {
			ErrorToast.show(R.string.update_pwd_empty_msg);
		} else if (!newPassword.equals(repeatPassword)) {
			ErrorToast.show(R.string.update_pwd_mismatch_msg);
		} else if (session == null || !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
		} else {
			showProgress(R.string.handle_now_title, false);
			// The repeat is not sent; only the old and new passwords go to the server.
			asyncLead.updatePassword(session.sessionId, oldPassword, newPassword,
					new UpdatePasswordCallback(this));
		}
	}

	class UpdatePwdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PASSWORD:
				// Pending duplicates are dropped so one reply updates the screen once.
				removeMessages(MSG_UPDATE_PASSWORD);
				dismissProgress();
				if (msg.getData().getBoolean(KEY_RESULT)) {
					ErrorToast.show(R.string.update_pwd_success_msg);
					// Success closes the screen.
					finish();
				} else if (msg.getData().getInt(KEY_ERROR_CODE) != 20119) {
					// 20119 is handled by BaseActivity (signed in elsewhere).
					ErrorToast.show(R.string.update_pwd_failed_msg);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
