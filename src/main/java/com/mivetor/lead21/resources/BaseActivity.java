/*
 * Gives each screen built on it a shared action bar, common services and handling of a lost
 * session. setContentView inflates the screen's layout, adds the action bar layout into the view
 * with id actionbar_container and wires its buttons to onClick, which calls onBackClick or
 * onRightClick for subclasses to override. onCreate fetches the image loader, AsyncLead and
 * account database and attaches the screen as account listener. onResume attaches it again and
 * closes the screen after a forced logout, and onDestroy undoes the registration. A session error
 * with status 20119 clears the session once per instance and posts SessionExpiredRunnable on the
 * main thread.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivetor.lead21.account.AccountListenerRegistry;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.view.CustomDialog;
import com.umeng.a.b_2;

import twitter4j.AsyncLead;
import twitter4j.TwitterException;
import twitter4j.UserSession;

/**
 * Base for screens with no window title and a shared action bar. Each instance registers as an
 * account listener under its own key.
 */
public class BaseActivity extends FragmentActivity implements OnClickListener,
		AccountListenerRegistry.AccountListener {

	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Holds the latest dialog from showProgress. dismissProgress cancels it and clears the field,
	 * and onDestroy calls dismissProgress so it isn't left showing.
	 */
	private ProgressDialog progressDialog;
	protected AsyncLead asyncLead;
	protected AccountDatabase database;
	protected ImageLoader imageLoader;
	private Handler handler;
	private Dialog alertDialog;
	Dialog singleLoginDialog;

	protected LinearLayout actionBarContainer;
	protected TextView actionBarTitle;
	protected ImageView actionBarLeft;
	protected ImageView actionBarRight;
	protected Button actionBarRightButton;

	/**
	 * Page size for paged list calls; ActivityDetailActivity asks for page 1 with it.
	 */
	protected static final long PAGE_SIZE = 20;

	/**
	 * Bundle keys for the result flag, the error code and the error message carried in Message
	 * data.
	 */
	protected static final String KEY_RESULT = "RESULT";
	protected static final String KEY_ERROR_CODE = "ERROR_CODE";
	protected static final String KEY_ERROR_MSG = "ERROR_MSG";
	protected final int windowFeature = Window.FEATURE_NO_TITLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and before any content view, as Android requires for
		// window features.
		requestWindowFeature(windowFeature);
		super.onCreate(savedInstanceState);

		// Each service is taken from LeadApplication only when a subclass has not already set it.
		if (imageLoader == null) {
			imageLoader = LeadApplication.getInstance().getImageLoader();
		}

		if (asyncLead == null) {
			asyncLead = LeadApplication.getInstance().getAsyncLead();
		}
		asyncLead.attachAccountListener(this);

		if (database == null) {
			database = AccountDatabase.getInstance(getApplicationContext());
		}

		// Created during onCreate on the main thread, so runnables posted from handleSessionError
		// run there, whichever thread reported the error.
		if (handler == null) {
			handler = new Handler();
		}

		// Keyed by instance, so two screens of one class keep their own entries. onDestroy
		// unregisters with the same key.
		AccountListenerRegistry.register(toString(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen in front gets the session errors.
		asyncLead.attachAccountListener(this);
		b_2.b(this);
		LeadApplication.getInstance().onActivityResumed();
		// Class names are compared exactly, so a subclass of one of these screens is not exempt.
		boolean welcome = getClass().getName().equals(
				WelcomeActivity.class.getName());
		boolean guide = getClass().getName().equals(
				GuideActivity.class.getName());
		boolean unitBrowse = getClass().getName().equals(
				UnitBrowseActivity.class.getName());
		boolean login = getClass().getName().equals(
				LoginActivity.class.getName());
		boolean register = getClass().getName().equals(
				RegisterActivity.class.getName());
		boolean forgetPwd = getClass().getName().equals(
				ForgetPwdActivity.class.getName());

		// After a forced logout with no session left, each screen other than these six finishes
		// itself on resume. Only UnitBrowseActivity clears the kicked-out flag, so screens resumed
		// before it keep closing.
		if (LeadApplication.getInstance().isKickedOut()) {
			// 后台退出登录 先在这里处理一下
			if (LeadApplication.getInstance().getUserSession() == null && !unitBrowse && !welcome
					&& !guide&&!login&&!register&&!forgetPwd) {
				finish();
			}
			if (unitBrowse) {
				LeadApplication.getInstance().setKickedOut(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		b_2.a(this);
	}

	@Override
	public void setContentView(int layoutResId) {
		// The order matters. The screen layout is set first so the decor view holds
		// actionbar_container, then the action bar is inflated into it, and only then are its
		// views looked up.
		computeScreenSize();
		super.setContentView(layoutResId);
		final View contentView = getWindow().getDecorView();
		addActionBar(contentView, R.layout.actionbar);
		initActionBarViews(contentView);
	}

	private void computeScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float density = metrics.density;
		int screenWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		int screenHeight = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels
				: metrics.widthPixels;

		float smallestWidth = (screenWidth < screenHeight ? screenWidth
				: screenHeight) / density;
	}

	protected void addActionBar(View container, int actionbarResId) {
		// A layout with no actionbar_container gets no action bar; the action bar fields stay null
		// and each setter below then does nothing.
		actionBarContainer = (LinearLayout) container
				.findViewById(R.id.actionbar_container);
		if (actionBarContainer != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated with no parent, so the layout's own root parameters are ignored; full width
			// and wrapped height are set here instead.
			View contentView = inflater.inflate(actionbarResId, null);
			contentView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			actionBarContainer.addView(contentView);
		}
	}

	protected void initActionBarViews(View contentView) {
		actionBarTitle = (TextView) contentView
				.findViewById(R.id.actionbar_title);
		if (actionBarTitle != null) {
			// The font is loaded from assets on each call.
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/MyriadPro.otf");
			actionBarTitle.setTypeface(typeface);
		}
		actionBarLeft = (ImageView) contentView
				.findViewById(R.id.actionbar_left);
		if (actionBarLeft != null) {
			actionBarLeft.setOnClickListener(BaseActivity.this);
		}
		actionBarRight = (ImageView) contentView
				.findViewById(R.id.actionbar_right);
		actionBarRightButton = (Button) contentView
				.findViewById(R.id.actionbar_right_button);
		if (actionBarRight != null) {
			actionBarRight.setOnClickListener(BaseActivity.this);
		}
		if (actionBarRightButton != null) {
			actionBarRightButton.setOnClickListener(BaseActivity.this);
		}
	}

	@Override
	public void onClick(View v) {
		// The right image and the right button share onRightClick, which does nothing here;
		// onBackClick finishes the screen unless a subclass overrides it.
		switch (v.getId()) {
		case R.id.actionbar_left:
			onBackClick();
			break;
		case R.id.actionbar_right:
		case R.id.actionbar_right_button:
			onRightClick();
			break;
		}
	}

	protected void onBackClick() {
		finish();
	}

	protected void onRightClick() {
	}

	protected void setActionBarTitle(int titleId) {
		if (actionBarTitle != null) {
			actionBarTitle.setText(titleId);
			// The title colour is set to white each time the title is set.
			actionBarTitle.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	protected void setActionBarTitleText(String title) {
		if (actionBarTitle != null) {
			actionBarTitle.setText(title);
			actionBarTitle.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	protected void setTitleVisible(boolean visible) {
		if (actionBarTitle != null) {
			actionBarTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setLeftVisible(boolean visible) {
		if (actionBarLeft != null) {
			actionBarLeft.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setRightVisible(boolean visible) {
		if (actionBarRight != null) {
			actionBarRight.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setRightButtonVisible(boolean visible) {
		if (actionBarRightButton != null) {
			actionBarRightButton.setVisibility(visible ? View.VISIBLE
					: View.GONE);
		}
	}

	protected void setActionBarVisible(boolean visible) {
		if (actionBarContainer != null) {
			actionBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setRightClickable(boolean isClick) {
		if (actionBarRight != null) {
			actionBarRight.setClickable(isClick);
		}
	}

	protected void setRightButtonClickable(boolean isClick) {
		if (actionBarRightButton != null) {
			actionBarRightButton.setClickable(isClick);
		}
	}

	protected void setLeftImage(int resId) {
		if (actionBarLeft != null) {
			actionBarLeft.setImageResource(resId);
		}
	}

	protected void setRightImage(int resId) {
		if (actionBarRight != null) {
			actionBarRight.setImageResource(resId);
		}
	}

	protected void setRightButtonBackground(int resId) {
		if (actionBarRightButton != null) {
			actionBarRightButton.setBackgroundResource(resId);
		}
	}

	protected void setRightButtonText(CharSequence text) {
		if (actionBarRightButton != null) {
			actionBarRightButton.setText(text);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog so its window isn't left on a destroyed screen; the registry
		// entry is removed under the same toString key used in onCreate.
		dismissProgress();
		AccountListenerRegistry.unregister(toString());
		asyncLead.detachAccountListener(this);
	}

	@Override
	public void saveAccount() {
		// Reloads the account stored in the database and makes it the application's session.
		LeadApplication.getInstance().setUserSession(database.loadAccount());
	}

	@Override
	public void onAccountChanged() {

	}

	boolean handlingSingleLogin = false;

	@Override
	public void clearSession() {
		UserSession session = LeadApplication.getInstance().getUserSession();
		// The current session id, or an empty string when there is no session, is stored before
		// the session is cleared and the login screen opened.
		database.saveSessionId(session == null ? "" : session.sessionId);
		LeadApplication.getInstance().setUserSession(null);
		navigateToLogin();
	}

	private Object lock = new Object();

	/**
	 * Only status 20119 is acted on. The lock and the handlingSingleLogin flag belong to this
	 * instance, so repeated errors on one screen are handled once. The flag and the kicked-out
	 * mark are set before the null checks, so even when database or session is null, later errors
	 * are ignored. Otherwise the uid is saved, the session is cleared and SessionExpiredRunnable
	 * is posted to the main handler.
	 */
	@Override
	public void handleSessionError(TwitterException e) {
		e.printStackTrace();
		if (e.getStatusCode() == 20119) {
			synchronized (lock) {
				if (handlingSingleLogin){
					return;
				}
				handlingSingleLogin = true;
				LeadApplication.getInstance().setKickedOut(true);
				UserSession session = LeadApplication.getInstance().getUserSession();
				if (database == null || session == null) {
					return;
				}
				database.saveUid(session.uid);
				LeadApplication.getInstance().setUserSession(null);
				handler.post(new SessionExpiredRunnable(this));
			}
		}
	}

	private void onLoginStateChanged() {

	}

	void logout() {

		// Only a confirm listener goes into the dialog; the dismiss listener is attached
		// separately, so it runs however the dialog is closed.
		singleLoginDialog = new CustomDialog(this, false, 0, 0,
				R.string.pay_finished_dialog_title,
				R.string.single_login_dialog_msg, null,
				new SingleLoginConfirmListener(this), true);

		if (singleLoginDialog != null) {
			singleLoginDialog
					.setOnDismissListener(new SingleLoginDismissListener(this));
		}
		// An error from show, for example when the screen is no longer attached, is logged with
		// the screen's class name instead of being thrown.
		try {
			singleLoginDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "exception, activity = " + getClass().getName());
			e.printStackTrace();
		}
	}

	public void navigateToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// With CLEAR_TOP, a LoginActivity already in the task comes forward and the screens above
		// it are finished; otherwise a new one starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void showProgress(int msgId, boolean cancelable) {
		// Each call creates a new dialog and replaces the field, so only the latest one can be
		// closed by dismissProgress.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(msgId));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	protected void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				// cancel also dismisses the dialog and runs any cancel listener. Exceptions, such
				// as one from a window that is already gone, are printed and ignored.
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
