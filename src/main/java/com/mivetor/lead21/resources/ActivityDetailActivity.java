/*
 * Shows one activity's web page and, on open, checks whether the user may join it and may request
 * a ticket. onCreate reads the position and the serialized ActivityInfo from the Intent, takes the
 * page URL from ActivityStore, sets up the WebView, asks the server for the activity list and then
 * runs checkJoinState. Replies are handled by MessageHandler as MSG_ACTIVITY_LIST or MSG_TICKET
 * messages, whose data bundle holds KEY_RESULT and, for tickets, KEY_ACTIVITY_ID. A successful
 * ticket reply for this page's own activity leads to showCardInfo, which sums up the activity's
 * cards in a message dialog.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ActivityInfo;
import twitter4j.CardInfo;
import twitter4j.UserSession;

public class ActivityDetailActivity extends BaseActivity{
	private static final String TAG = ActivityDetailActivity.class
			.getSimpleName();

	public static final String EXTRA_POSITION = "POSITION";
	public static final String EXTRA_ACTIVITY = "HUO_DONG";
	/**
	 * Bundle key read by MessageHandler for MSG_TICKET; its value is compared with activityInfo.id
	 * before any card text is shown.
	 */
	static final String KEY_ACTIVITY_ID = "ACTIVITY_ID";

	/**
	 * The only Message.what values MessageHandler acts on; any other value goes straight to the
	 * default handling.
	 */
	private static final int MSG_ACTIVITY_LIST = 1;
	private static final int MSG_TICKET = 2;

	private WebView webView;
	private int position = 0;
	private String imageUrl = "";
	private ActivityInfo activityInfo;
	private UserSession session;

	Handler handler;
	List<ActivityInfo> activityInfos = new ArrayList<>();

	Dialog cannotJoinDialog;
	Dialog messageDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		handler = new MessageHandler();

		Intent intent = getIntent();
		if (intent != null) {
			// Without the position extra the position is 0. Without the activity extra,
			// activityInfo stays null, and checkJoinState and showCardInfo then do nothing.
			position = intent.getIntExtra(EXTRA_POSITION, 0);
			activityInfo = (ActivityInfo) intent
					.getSerializableExtra(EXTRA_ACTIVITY);
		}

		// Each position shows its own stored entry
		if (ActivityStore.activities.size() == 3) {
			// Any other position leaves imageUrl unchanged.
			switch (position) {
			case 0:
				imageUrl = ActivityStore.activities.get(0).imageUrl;
				break;

			case 1:
				imageUrl = ActivityStore.activities.get(1).imageUrl;
				break;

			case 2:
				imageUrl = ActivityStore.activities.get(2).imageUrl;
				break;
			}
		}

		webView = (WebView) findViewById(R.id.article_web_view);
		// 启用支持Javascript;
		WebSettings webSettings = webView.getSettings();
		// JavaScript is switched on before loadUrl, so scripts run on the very first page.
		webSettings.setJavaScriptEnabled(true); 
		initWebView();
		webView.loadUrl(imageUrl);
		
		setActionBarTitle(R.string.activity_detail_title);
		setRightVisible(false);
		// requestActivityList and requestTicket each show an error toast instead of calling the
		// server when no network is available.
		requestActivityList();
		checkJoinState();
	}
	private void initWebView() {
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultFontSize(14);
		webView.setScrollbarFadingEnabled(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		//解决webview显示缩放的问题
		webView.getSettings().setUseWideViewPort(true);
		// The wide viewport together with overview mode lays the page out at its declared width
		// and then zooms out to fit the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// Installed before the first load, so the progress dialog also covers the initial page.
		webView.setWebViewClient(new ProgressWebViewClient());
	}
	
	/**
	 * Keeps one progress dialog open while a page loads, and keeps every followed link inside this
	 * WebView.
	 */
	private class ProgressWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// a redirect or a tapped link starts again before the last load finished
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The dialog is cancelable, so the back key closes the spinner while the page keeps
			// loading.
			progressDialog = ProgressDialog.show(ActivityDetailActivity.this,
					null, getString(R.string.loading_now_title));
			progressDialog.setCancelable(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is loaded here and true is returned, so the link opens in this WebView and
			// is not handed to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Cases are tried in this order. An activity that can't be joined shows the refusal dialog. A
	 * joinable one whose card is already held does nothing. Otherwise a ticket is requested when
	 * canGetCard is true, or else a message naming the activity is shown.
	 */
	private void checkJoinState() {
		if (activityInfo != null) {
			if (activityInfo.canJoinAct) {
				if (!activityInfo.hasGetCard) {
					if (activityInfo.canGetCard) {
						requestTicket(activityInfo.id);
					} else {
						showMessageDialog(String
								.format(
										getString(R.string.xuan_chuan_huodong),
										activityInfo.name));
					}
				}
			} else {
				showCannotJoinDialog();
			}
		}
	}

	/**
	 * Asks for page 1 with up to PAGE_SIZE (20) entries, passing an empty string as the second
	 * argument.
	 */
	private void requestActivityList() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ErrorToast.show();
		} else {
			ensureSession();
			asyncLead.activityGetPageList(session.sessionId, "", 1, PAGE_SIZE,
					new ActivityPageListCallback(this));
		}
	}
	
	/**
	 * Takes session and asyncLead from the application only while they are still null, so later
	 * calls reuse the same objects.
	 */
	private void ensureSession() {
		if (session == null) {
			session = LeadApplication.getInstance().getUserSession();
		}
		if (asyncLead == null) {
			asyncLead = LeadApplication.getInstance().getAsyncLead();
		}
	}

	void requestTicket(long activityId) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ErrorToast.show();
		} else {
			ensureSession();
			// The activity id goes along with the callback, so a reply can be matched against this
			// page's activity when MSG_TICKET is handled.
			asyncLead.activityGetTicket(session.sessionId, activityId,
					new ActivityDetailTicketCallback(this, activityId));
		}
	}

	/**
	 * Builds the text card by card, then picks the message template from the first card's type.
	 * Type 3300 cards add their book names, separated by commas. Type 3100 adds the preferential
	 * value rounded and then divided by 10, so 85.4 becomes 85 and then 8.5. Type 3200 adds money.
	 * 3100 and 3200 values are appended with no separator. A null card, or a 3300 card with no
	 * book, adds no text.
	 */
	private void showCardInfo() {
		if (activityInfo != null) {
			StringBuilder stringBuilder = new StringBuilder();
			if (activityInfo.cardInfos != null) {
				for (int i = 0; i < activityInfo.cardInfos.size(); i++) {
					CardInfo cardInfo = activityInfo.cardInfos.get(i);
					if (cardInfo != null) {
						if (cardInfo.cardType == 3300L) {
							if (stringBuilder.length() > 0) {
								stringBuilder.append(",");
							}
							if (cardInfo.book != null) {
								stringBuilder.append(cardInfo.book.name);
							}
						} else if (cardInfo.cardType == 3100L) {
							stringBuilder
									.append((double) Math
											.round(cardInfo.preferential) / 10);
						} else if (cardInfo.cardType == 3200L) {
							stringBuilder.append(cardInfo.money);
						}
					}
				}
				// A switch cannot take a long, so the type is cast to int. These codes fit in an
				// int. An activity without cards shows no message.
				switch (activityInfo.cardInfos == null || activityInfo.cardInfos.isEmpty() ? 0
						: (int) activityInfo.cardInfos.get(0).cardType) {
				case 3200:
					showMessageDialog(String.format(
							getString(R.string.xianjin_quan_huodong),
							stringBuilder.toString()));
					break;
				case 3100:
					showMessageDialog(String.format(
							getString(R.string.discount_quan_huodong),
							stringBuilder.toString()));
					break;
				case 3300:
					showMessageDialog(String.format(
							getString(R.string.book_quan_huodong),
							stringBuilder.toString()));
					break;
				}
			}
		}
	}

	private void showCannotJoinDialog() {
		cannotJoinDialog = new CustomDialog(this, false, 0,
				0, R.string.pay_finished_dialog_title,
				R.string.can_not_join_huodong, new OkClickListener(this),
				new CancelClickListener(this), true);
		// An exception from show, for example while the screen is closing, is dropped, and the
		// dialog just doesn't appear.
		try {
			cannotJoinDialog.show();
		} catch (Exception e) {
		}
	}

	private void showMessageDialog(String message) {
		messageDialog = new CustomDialog(this, false, "", "",
				getString(R.string.pay_finished_dialog_title), message, null,
				new MessageDialogDismissListener(this), false);
		try {
			messageDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Created in onCreate on the main thread and bound to it, so the UI work in handleMessage runs
	 * there.
	 */
	class MessageHandler extends Handler {
		final ActivityDetailActivity activity = ActivityDetailActivity.this;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ACTIVITY_LIST:
				dismissProgress();
				// Messages of the same kind still queued are removed, so a burst of replies is
				// handled only once.
				removeMessages(MSG_ACTIVITY_LIST);
				if (msg.getData().getBoolean(KEY_RESULT)) {
					for (ActivityInfo activityInfo : activityInfos) {
						// On a successful list reply, each entry in activityInfos gets its own
						// ActivityDetailRunnable, posted 100 ms later on this handler.
						handler.postDelayed(new ActivityDetailRunnable(this,
								activityInfo), 100);
					}

				} else {
					ErrorToast.show();
				}
				break;

			case MSG_TICKET:
				dismissProgress();
				removeMessages(MSG_TICKET);
				if (msg.getData().getBoolean(KEY_RESULT) && activityInfo != null
						&& activityInfo.id == msg.getData().getLong(KEY_ACTIVITY_ID)) {
					// The card summary appears only after a successful ticket request for this
					// page's activity. A failed request, or one for another activity, shows nothing.
					ActivityDetailActivity.this.showCardInfo();
				}
				break;
			}

			super.handleMessage(msg);
		}
	}

	
}
