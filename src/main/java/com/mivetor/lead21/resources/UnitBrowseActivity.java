/*
 * Builds a six-page pager, one page per grade with four unit buttons each, plus a row of six dots
 * and a page caption that updatePageDots and updatePagerText keep in step. The upgrade check runs
 * once in onCreate, while onResume reloads the level, reports the day's use and requests the home
 * activity's ticket each time the screen returns. Replies for the ticket and the upgrade arrive on
 * handler as messages 1 and 2, and only positive ones open a dialog.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivetor.lead21.service.ApkDownloader;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.FileSizeFormatter;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import twitter4j.ApkInfo;
import twitter4j.AsyncLead;
import twitter4j.UserSession;

/**
 * Home: a pager with one page of units per grade, its page dots and page text; the level and
 * progress, the daily use-days report, the activity ticket and the upgrade offer.
 */
public class UnitBrowseActivity extends BaseActivity {

	/**
	 * Pages, dots and the caption's total all use this count; pages are numbered 0 to 5 and shown
	 * as 1 to 6.
	 */
	static final int GRADE_COUNT = 6;
	/**
	 * Unit buttons per page, tagged 1 to 4.
	 */
	static final int UNIT_COUNT = 4;

	int currentPage;
	boolean dragging;
	float dragOffset;
	float lastX;
	View pagerLayout;
	private ViewPager pager;
	private LinearLayout pageDots;
	private TextView pageText;
	TextView levelText;
	ProgressBar progressBar;
	Dialog upgradeDialog;
	Dialog ticketDialog;
	AsyncLead service;
	UserSession userSession;

	/**
	 * It is created on the main thread, so its messages and the dialogs it opens run there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && msg.getData().getBoolean(KEY_RESULT)) {
				showTicketDialog();
			} else if (msg.what == 2 && msg.getData().getBoolean(KEY_RESULT)) {
				ApkInfo apkInfo = (ApkInfo) msg.getData().getSerializable("APP_UPGRADE_KEY");
				// An offer with no size (0) is treated as no upgrade.
				if (apkInfo != null && apkInfo.fileSize > 0L) {
					showUpgradeDialog(apkInfo);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_browse);
		service = asyncLead;
		levelText = (TextView) findViewById(R.id.text_level);
		progressBar = (ProgressBar) findViewById(R.id.level_progress);
		pagerLayout = findViewById(R.id.pager_layout);
		pageDots = (LinearLayout) findViewById(R.id.page_dots);
		pageText = (TextView) findViewById(R.id.page_text);
		findViewById(R.id.btn_refresh).setOnClickListener(new UnitRefreshClickListener(this));
		findViewById(R.id.btn_my_books).setOnClickListener(new UnitBrowseOpenBookListener(this));
		// One dot per grade in page order, so dot i belongs to page i.
		for (int i = 0; i < GRADE_COUNT; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.unit_page_dot);
			pageDots.addView(dot);
		}
		pager = (ViewPager) findViewById(R.id.unit_pager);
		pager.setAdapter(new UnitPagerAdapter());
		pager.setOnPageChangeListener(new UnitPageChangeListener(this));
		pager.setOnTouchListener(new UnitTouchListener(this));
		// The pager opens on page 0, so dot 0 and the first caption are set by hand.
		pageDots.getChildAt(0).setSelected(true);
		updatePagerText(0);
		// The upgrade check runs once per creation, not on every resume.
		checkUpgrade();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refresh sets userSession, which the steps below depend on; when signed out, nothing else
		// runs.
		refresh();
		if (userSession != null) {
			checkUseDay();
			if (ActivityStore.activities.size() <= 0) {
				ActivityStore.load(this);
			}
			// The ticket is requested only when exactly three activities are known, here with the
			// second.
			if (ActivityStore.activities.size() == 3) {
				service.activityGetTicket(userSession.sessionId, ActivityStore.activities.get(1).id,
						new UnitTicketCallback(this));
			}
		}
	}

	/**
	 * The level and progress of the signed-in user; cleared when signed out.
	 */
	void refresh() {
		userSession = LeadApplication.getInstance().getUserSession();
		// An empty session id counts as signed out, and userSession is nulled so onResume skips
		// the signed-in work.
		if (userSession == null || TextUtils.isEmpty(userSession.sessionId)) {
			userSession = null;
			levelText.setText("");
			progressBar.setProgress(0);
		} else {
			service.getExperience(userSession.sessionId, new ExperienceCallback(this));
		}
	}

	/**
	 * Reports a use day at most once per local calendar day (latestDay).
	 */
	private void checkUseDay() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		long latestDay = preferences.getLong("latestDay", 0L);
		long now = System.currentTimeMillis();
		Time last = new Time();
		last.set(latestDay);
		Time today = new Time();
		today.set(now);
		// Worked example: last yearDay 40 and today 41 in the same year reports; both 40 does not;
		// a later year always reports whatever the yearDay; a stored 0 means never reported.
		if (latestDay == 0L || today.year > last.year
				|| (today.year == last.year && today.yearDay > last.yearDay)) {
			// The report runs off the main thread, and the runnable is handed the preferences and
			// this moment.
			new Thread(new UseDayRunnable(this, preferences, now)).start();
		}
	}

	private void checkUpgrade() {
		// No new offer while any APK download is under way, nor when offline.
		if (!ApkDownloader.getDownloadMap().isEmpty() || !NetworkUtils.isNetworkAvailable(this)) {
			return;
		}
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		UserSession session = LeadApplication.getInstance().getUserSession();
		// When signed out, an empty session id is sent.
		service.upgrade(session == null ? "" : session.sessionId, versionCode, 1, String.valueOf(1),
				new AppUpgradeCallback(this));
	}

	private void showUpgradeDialog(ApkInfo apkInfo) {
		// Name and label are set here because the same apkInfo goes to the download service when
		// the user accepts.
		apkInfo.packageName = getPackageName();
		apkInfo.label = getString(R.string.app_name);
		upgradeDialog = new CustomDialog(this, false, getString(R.string.upgrade_later_title),
				getString(R.string.upgrade_now_title), getString(R.string.upgrade_dialog_title),
				String.format(getString(R.string.upgrade_dialog_msg),
						FileSizeFormatter.format(apkInfo.fileSize, 2)),
				new UnitUpgradeDismissListener(this), new UnitUpgradeClickListener(this, apkInfo), false);
		// Any exception from show is dropped; the offer is then simply not shown.
		try {
			upgradeDialog.show();
		} catch (Exception e) {
		}
	}

	private void showTicketDialog() {
		ticketDialog = new CustomDialog(this, true, "", "",
				getString(R.string.pay_finished_dialog_title), getString(R.string.unit_ticket_msg),
				null, new UnitTicketDismissListener(this), false);
		try {
			ticketDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * dots: the previous page's dot is cleared and the shown page's set.
	 */
	void updatePageDots(int previousPage) {
		// previousPage must be a valid dot index, 0 to 5; the new dot comes from the pager itself.
		pageDots.getChildAt(previousPage).setSelected(false);
		pageDots.getChildAt(pager.getCurrentItem()).setSelected(true);
	}

	void updatePagerText(int page) {
		// Zero-based page in, one-based number out: page 0 is shown as 1, with 6 as the total.
		pageText.setText(getString(R.string.unit_page_text, page + 1, GRADE_COUNT));
	}

	/**
	 * Opens the book grid for the page's grade and the tapped unit.
	 */
	void openBook(View unitView, int page) {
		Intent intent = new Intent(this, UserBookBrowseActivity.class);
		// grade is the zero-based page index; unit is the tapped button's tag, 1 to 4.
		intent.putExtra("grade", page);
		intent.putExtra("unit", (Integer) unitView.getTag());
		startActivity(intent);
		overridePendingTransition(R.anim.activity_zoom_enter_alpha, R.anim.slide_out_to_left);
	}

	private class UnitPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GRADE_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh page is built on every call, with nothing cached; destroyItem removes it
			// again.
			LinearLayout page = new LinearLayout(UnitBrowseActivity.this);
			page.setOrientation(LinearLayout.VERTICAL);
			for (int unit = 1; unit <= UNIT_COUNT; unit++) {
				Button button = new Button(UnitBrowseActivity.this);
				// Titles are one-based for the grade, e.g. position 0 and unit 3 give grade 1,
				// unit 3.
				button.setText(getString(R.string.unit_title, position + 1, unit));
				button.setTag(unit);
				button.setOnClickListener(new UnitBrowseClickListener(UnitBrowseActivity.this));
				page.addView(button);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match.
			return view == object;
		}
	}
}
