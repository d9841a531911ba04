/*
 * Creates an account from the entered account and password once the agreement box is ticked, then
 * returns the new session to the caller. register checks the form locally and sends the request
 * with RegisterAccountCallback. RegisterHandler handles the MSG_REGISTER reply. On success it
 * marks the user as no longer a guest, saves the credentials and finishes with the session;
 * otherwise it shows a message chosen by error code. RegisterCheckedListener keeps agreed in step
 * with the box.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;

/**
 * New account: account, password and the agreement box. RegisterAccountCallback stores the
 * session, so success signs the user in.
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * The what value RegisterHandler handles; other values go only to the base handler.
	 */
	private static final int MSG_REGISTER = 1;
	/**
	 * Server error code shown as the account-taken message; every other code appears in the
	 * generic failure text.
	 */
	private static final int ERROR_ACCOUNT_TAKEN = 20101;

	boolean agreed;
	RegisterHandler handler;

	private EditText accountInput;
	private EditText passwordInput;
	private String account;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setActionBarTitle(R.string.register_title);
		handler = new RegisterHandler();
		accountInput = (EditText) findViewById(R.id.register_account);
		passwordInput = (EditText) findViewById(R.id.register_password);
		CheckBox agreeBox = (CheckBox) findViewById(R.id.register_agree);
		agreeBox.setOnCheckedChangeListener(new RegisterCheckedListener(this));
		// Read once here because the listener fires only on changes, so a box already ticked by
		// the layout would otherwise leave agreed false.
		agreed = agreeBox.isChecked();
		findViewById(R.id.register_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			register();
			break;
		}
		super.onClick(v);
	}

	private void register() {
		account = accountInput.getText().toString().trim();
		password = passwordInput.getText().toString();
		// Agreement is checked first, so an empty form with the box unticked shows the agreement
		// message.
		if (!agreed) {
			ErrorToast.show(R.string.register_agree_msg);
		} else if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			ErrorToast.show(R.string.register_empty_msg);
		} else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
		} else {
			showProgress(R.string.handle_now_title, false);
			asyncLead.register(account, password, new RegisterAccountCallback(this));
		}
	}

	class RegisterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER:
				removeMessages(MSG_REGISTER);
				dismissProgress();
				// A missing KEY_RESULT reads as false and falls through to the error code
				// branches, where a missing code reads as 0.
				if (msg.getData().getBoolean(KEY_RESULT)) {
					LeadApplication.getInstance().setGuest(false);
					LeadApplication.getInstance().onLoggedIn();
					// Saved so the login screen can fill them in later.
					NicknameEvents.setAccount(account);
					NicknameEvents.setPassword(password);
					Intent data = new Intent();
					// Same shape as the login result, so LoginActivity passes this intent on
					// unchanged.
					data.putExtra(KEY_RESULT, LeadApplication.getInstance().getUserSession());
					setResult(Activity.RESULT_OK, data);
					finish();
				} else if (msg.getData().getInt(KEY_ERROR_CODE) == ERROR_ACCOUNT_TAKEN) {
					ErrorToast.show(R.string.register_account_taken_msg);
				} else {
					Toast.makeText(RegisterActivity.this, getString(R.string.register_failed_msg,
							msg.getData().getInt(KEY_ERROR_CODE)), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
