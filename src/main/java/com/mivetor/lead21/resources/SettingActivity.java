/*
 * Settings screen whose password and logout entries appear only when a session with an id exists,
 * checked again in each onResume. Logout goes through a confirmation dialog to requestLogout and
 * ends in SettingHandler's MSG_LOGOUT branch, which clears the session and the header. The upgrade
 * check sends the installed version code; the MSG_UPGRADE reply offers the APK in a dialog or
 * reports that the app is current. userSession is read in onResume and used by both requests.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.service.ApkDownloader;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.FileSizeFormatter;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import twitter4j.ApkInfo;
import twitter4j.UserSession;

/**
 * About, change password, downloaded books, upgrade check and log out. A logout finishes with
 * RESULT_OK, which closes the profile screen too.
 */
public class SettingActivity extends BaseActivity {

	/**
	 * The what values of the two replies SettingHandler handles.
	 */
	private static final int MSG_LOGOUT = 1;
	private static final int MSG_UPGRADE = 2;

	Dialog logoutDialog;
	Dialog upgradeDialog;
	SettingHandler handler;
	/**
	 * Taken in the last onResume; null when no one is signed in.
	 */
	UserSession userSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setActionBarTitle(R.string.setting_title);
		handler = new SettingHandler();
		findViewById(R.id.setting_about).setOnClickListener(this);
		findViewById(R.id.setting_update_pwd).setOnClickListener(this);
		findViewById(R.id.setting_local_books).setOnClickListener(this);
		findViewById(R.id.setting_upgrade).setOnClickListener(this);
		findViewById(R.id.setting_logout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Password and logout need a signed-in user.
		userSession = LeadApplication.getInstance().getUserSession();
		// A session with an empty sessionId counts as signed out and hides both entries.
		int visibility = userSession != null && !TextUtils.isEmpty(userSession.sessionId) ? View.VISIBLE
				: View.GONE;
		findViewById(R.id.setting_update_pwd).setVisibility(visibility);
		findViewById(R.id.setting_logout).setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.setting_update_pwd:
			startActivity(new Intent(this, UpdatePwdActivity.class));
			break;
		case R.id.setting_local_books:
			startActivity(new Intent(this, LocalBooksActivity.class));
			break;
		case R.id.setting_upgrade:
			checkUpgrade();
			break;
		case R.id.setting_logout:
			logoutDialog = new CustomDialog(this, false, getString(android.R.string.cancel),
					getString(android.R.string.ok), getString(R.string.logout_title),
					getString(R.string.logout_dialog_msg), new SettingLogoutDismissListener(this),
					new SettingLogoutClickListener(this), false);
			logoutDialog.show();
			break;
		}
		super.onClick(v);
	}

	/**
	 * Called once the logout is confirmed: ends the session on the server; SettingLogoutCallback
	 * deletes the stored one.
	 */
	void requestLogout() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
		} else {
			showProgress(R.string.handle_now_title, false);
			// Relies on onResume having found a session, which is the only case in which the
			// logout entry is visible.
			asyncLead.logout(userSession.sessionId, new SettingLogoutCallback(this));
		}
	}

	/**
	 * Same request as the book grid's; none is made while an APK download runs.
	 */
	private void checkUpgrade() {
		// A non-empty download map means an APK download is running, so the tap does nothing and
		// shows no message.
		if (!ApkDownloader.getDownloadMap().isEmpty()) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ErrorToast.show();
			return;
		}
		// Stays 0 if the package lookup fails, so the request is still sent.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		showProgress(R.string.loading_now_title, true);
		// A guest with no session sends an empty session id.
		asyncLead.upgrade(userSession == null ? "" : userSession.sessionId, versionCode, 1,
				String.valueOf(1), new SettingUpgradeCallback(this));
	}

	private void showUpgradeDialog(ApkInfo apkInfo) {
		upgradeDialog = new CustomDialog(this, false, getString(R.string.upgrade_later_title),
				getString(R.string.upgrade_now_title), getString(R.string.upgrade_dialog_title),
				String.format(getString(R.string.upgrade_dialog_msg),
						FileSizeFormatter.format(apkInfo.fileSize, 2)),
				new SettingUpgradeDismissListener(this), new SettingUpgradeClickListener(this, apkInfo),
				false);
		upgradeDialog.show();
	}

	class SettingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGOUT:
				removeMessages(MSG_LOGOUT);
				dismissProgress();
				if (msg.getData().getBoolean(KEY_RESULT)) {
					// The local session is cleared only after the server confirms; on failure the
					// user stays signed in and sees the generic error.
					LeadApplication.getInstance().setUserSession(null);
					LeadApplication.getInstance().setGuest(true);
					// Signed out: the book grid's header clears.
					NicknameEvents.changeNickname("");
					NicknameEvents.changeAvatar("");
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					ErrorToast.show();
				}
				break;
			case MSG_UPGRADE:
				removeMessages(MSG_UPGRADE);
				dismissProgress();
				// The offer arrives as a Serializable under a fixed string key; null means no
				// update was offered.
				ApkInfo apkInfo = (ApkInfo) msg.getData().getSerializable("APP_UPGRADE_KEY");
				// Offered under the same terms as on the book grid.
				if (apkInfo != null && apkInfo.fileSize > 0L
						&& NetworkUtils.getChannelId().equals(apkInfo.channelId)) {
					// The package name and app label are filled in locally before the dialog is
					// shown.
					apkInfo.packageName = getPackageName();
					apkInfo.label = getString(R.string.app_name);
					showUpgradeDialog(apkInfo);
				} else if (msg.getData().getBoolean(KEY_RESULT)) {
					ErrorToast.show(R.string.upgrade_latest_msg);
				} else {
					ErrorToast.show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
