/*
 * Lets the user change the nickname. The save button checks the input and the network, shows a
 * progress dialog and sends the edit request with EditProfileCallback. The reply comes back
 * through EditProfileHandler on the main thread. On success the handler stores the new session in
 * the application and the database and finishes with RESULT_OK.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.UserSession;

/**
 * Edits the nickname. The saved session goes back to ProfileTabActivity under RESULT, which shows
 * it and passes it on to the nickname events.
 */
public class EditProfileActivity extends BaseActivity {

	static final int MSG_EDIT_PROFILE = 1;
	static final String KEY_SESSION = "SESSION";

	/**
	 * Created in onCreate on the main thread, so replies posted from the client's thread are
	 * handled there.
	 */
	EditProfileHandler handler;
	UserSession userSession;
	private EditText nicknameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		setActionBarTitle(R.string.edit_profile_title);
		handler = new EditProfileHandler();
		// The session as it stood when the screen opened; the reply's sessionId is replaced with
		// this one.
		userSession = LeadApplication.getInstance().getUserSession();
		nicknameInput = (EditText) findViewById(R.id.edit_profile_nickname);
		if (userSession != null) {
			nicknameInput.setText(userSession.nickName);
		}
		findViewById(R.id.edit_profile_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_profile_save:
			saveProfile();
			break;
		}
		// The base click handler runs for every view, including after saveProfile.
		super.onClick(v);
	}

	private void saveProfile() {
		String nickName = nicknameInput.getText().toString().trim();
		// Whitespace is trimmed first, so a nickname of only spaces counts as empty.
		if (TextUtils.isEmpty(nickName)) {
			ErrorToast.show(R.string.nickname_empty_msg);
		} else if (userSession == null || !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
		} else {
			// The progress dialog is dismissed in the handler on both success and failure.
			showProgress(R.string.handle_now_title, false);
			// The current gender is sent unchanged, with the new nickname.
			asyncLead.editProfile(userSession.sessionId, nickName, userSession.gender,
					new EditProfileCallback(this));
		}
	}

	class EditProfileHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_EDIT_PROFILE:
				// Other queued replies of the same kind are dropped, so a repeated reply does not
				// finish the screen twice.
				removeMessages(MSG_EDIT_PROFILE);
				dismissProgress();
				if (msg.getData().getBoolean(KEY_RESULT)) {
					// EditProfileCallback reports success only for a non-null session.
					UserSession session = (UserSession) msg.getData().getSerializable(KEY_SESSION);
					// The current sessionId stays, as in ProfileSessionCallback.
					session.sessionId = userSession.sessionId;
					LeadApplication.getInstance().setUserSession(session);
					// The database copy is updated as well, so onActivityResumed reloads the
					// edited account after a restart.
					database.updateUserSession(session);
					Intent data = new Intent();
					data.putExtra(KEY_RESULT, session);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else if (msg.getData().getInt(KEY_ERROR_CODE) != 20119) {
					ErrorToast.show(R.string.edit_profile_failed_msg);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
