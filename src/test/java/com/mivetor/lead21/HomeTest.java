package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.UnitBrowseActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;
import com.mivetor.lead21.service.ApkDownloader;
import com.mivetor.lead21.util.ActivityStore;

import twitter4j.ActivityInfo;
import twitter4j.ApkInfo;
import twitter4j.AsyncLead;
import twitter4j.Coupon;
import twitter4j.Experience;
import twitter4j.LeadServer;
import twitter4j.Order;
import twitter4j.OrderState;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

/** Issue 5, home: the unit pager, the ways into the book grid, level, use days, ticket and upgrade offer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	@After
	public void clearStore() {
		ActivityStore.activities.clear();
	}

	@Test
	public void pagerShowsDotsAndTextAndATapOpensThatGradesUnit() throws Exception {
		UnitBrowseActivity home = home();
		ViewPager pager = (ViewPager) home.findViewById(R.id.unit_pager);
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.page_dots);
		assertEquals(6, dots.getChildCount());
		assertTrue(Host.texts(home).contains("Grade 1 / 6"));
		pager.setCurrentItem(2);
		pager.setCurrentItem(3);
		Host.idle(500);
		// the dot of the page left is cleared, only the shown page's is set
		for (int i = 0; i < 6; i++) {
			assertEquals("dot " + i, i == 3, dots.getChildAt(i).isSelected());
		}
		assertTrue(Host.texts(home).contains("Grade 4 / 6"));
		button(pager, "Grade 4 Unit 2").performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(UserBookBrowseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("grade", -1));
		assertEquals(2, open.getIntExtra("unit", -1));
	}

	@Test
	public void myBooksAndALongLeftDragOpenTheGrid() throws Exception {
		UnitBrowseActivity home = home();
		home.findViewById(R.id.btn_my_books).performClick();
		assertEquals(UserBookBrowseActivity.class, Host.next(home).getClass());

		ViewPager pager = (ViewPager) home.findViewById(R.id.unit_pager);
		int width = home.findViewById(R.id.pager_layout).getMeasuredWidth();
		assertTrue(width > 0);
		drag(pager, -width * 0.6f);
		drag(pager, width * 0.8f);
		assertNull(shadowOf(home).getNextStartedActivity());
		drag(pager, -width * 0.7f);
		assertEquals(UserBookBrowseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// a later tap is no drag
		drag(pager, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void signedInHomeShowsTheLevelReportsTheDayOnceAndRefreshFollows() throws Exception {
		UserSession session = signIn();
		UnitBrowseActivity home = home();
		TextView level = (TextView) home.findViewById(R.id.text_level);
		ProgressBar progress = (ProgressBar) home.findViewById(R.id.level_progress);
		assertTrue(Host.await(() -> "1".equals(level.getText().toString())));
		SharedPreferences prefs = home.getPreferences(Context.MODE_PRIVATE);
		assertTrue(Host.await(() -> prefs.getLong("latestDay", 0) > 0));
		// the reported day counts 10 points
		home.findViewById(R.id.btn_refresh).performClick();
		assertTrue(Host.await(() -> progress.getProgress() == 10));

		LeadApplication.getInstance().setUserSession(null);
		home.findViewById(R.id.btn_refresh).performClick();
		assertEquals("", level.getText().toString());
		assertEquals(0, progress.getProgress());
	}

	@Test
	public void useDayIsReportedOnceADayAndKeptOnlyWhenTheServerTakesIt() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 1);
		// reported earlier today: nothing is sent, the server counts no use day
		UserSession session = signIn();
		assertEquals(day.getTimeInMillis(), homeWithLatestDay(day.getTimeInMillis()));
		assertEquals(0, ((Experience) call(r -> lead().getExperience(session.sessionId, r))).progress);
		// reported yesterday: sent again, and today is kept
		long before = System.currentTimeMillis();
		assertTrue(homeWithLatestDay(day.getTimeInMillis() - 3600000L) >= before);
		assertEquals(10, ((Experience) call(r -> lead().getExperience(session.sessionId, r))).progress);
		// a report the server refuses (session ended there) keeps no day
		call(r -> lead().logout(session.sessionId, r));
		assertEquals(0L, homeWithLatestDay(0L));
	}

	@Test
	public void ticketOfTheSecondActivityIsShownOnce() throws Exception {
		UserSession session = signIn();
		@SuppressWarnings("unchecked")
		List<ActivityInfo> server = (List<ActivityInfo>) call(r -> lead().activityGetPageList(session.sessionId, "", 1, 20, r));
		ActivityStore.save(Host.context(), server);
		home();
		String text = "You have got this activity's gift.";
		assertTrue(Host.await(() -> dialog(text) != null));
		Dialog ticket = dialog(text);
		assertTrue(Host.texts(ticket).contains("Notice"));
		ticket.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(ticket.isShowing());
		@SuppressWarnings("unchecked")
		List<Coupon> coupons = (List<Coupon>) call(r -> lead().getCouponList(session.sessionId, r));
		assertEquals(1, coupons.size());
		assertEquals(server.get(1).id, coupons.get(0).actId);
		// taken already: the server refuses, nothing is shown
		home();
		settle(session);
		assertNull(dialog(text));
	}

	@Test
	public void upgradeIsOfferedWhenTheServerIsNewerAndUpgradeNowStartsTheDownload() throws Exception {
		String offer = "A new version is available";
		// while an APK download runs nothing is asked
		ApkDownloader.getDownloadMap().put("running", new ApkInfo());
		try {
			home();
			settle(null);
			assertNull(dialog(offer));
		} finally {
			ApkDownloader.getDownloadMap().remove("running");
		}
		// the same version as the server's: no offer
		PackageInfo info = shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo(Host.context().getPackageName());
		info.versionCode = 2;
		home();
		settle(null);
		assertNull(dialog(offer));

		info.versionCode = 1;
		home();
		assertTrue(Host.await(() -> dialog(offer) != null));
		Dialog later = dialog(offer);
		assertTrue(Host.texts(later).contains("New version"));
		((TextView) later.findViewById(R.id.custom_dialog_left)).performClick();
		assertFalse(later.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		home();
		assertTrue(Host.await(() -> dialog(offer) != null));
		Dialog now = dialog(offer);
		TextView upgrade = (TextView) now.findViewById(R.id.custom_dialog_right);
		assertEquals("Upgrade now", upgrade.getText().toString());
		upgrade.performClick();
		assertFalse(now.isShowing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("android.intent.action.LEAD_VERSION_UPGRADE", service.getAction());
		ApkInfo apk = (ApkInfo) service.getSerializableExtra("APP_KEY");
		assertEquals(2, apk.versionCode);
		assertTrue(apk.url.endsWith(".apk"));
	}

	/** Opens home with this latestDay stored and returns the stored one once the replies are in. */
	private static long homeWithLatestDay(long latestDay) throws Exception {
		ActivityController<UnitBrowseActivity> controller = Robolectric.buildActivity(UnitBrowseActivity.class).create();
		SharedPreferences prefs = controller.get().getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putLong("latestDay", latestDay).commit();
		controller.start().resume().visible();
		settle(LeadApplication.getInstance().getUserSession());
		return prefs.getLong("latestDay", -1);
	}

	/** Waits until the calls that the screens made have been answered (one client thread, in turn). */
	static void settle(UserSession session) throws InterruptedException {
		Thread.sleep(150);
		call(r -> lead().getExperience(session == null ? "" : session.sessionId, r));
		Host.idle(100);
	}

	static Object call(java.util.function.Consumer<Reply> request) {
		Reply reply = new Reply();
		request.accept(reply);
		return reply.await();
	}

	static AsyncLead lead() {
		return LeadApplication.getInstance().getAsyncLead();
	}

	static UnitBrowseActivity home() throws Exception {
		return Host.start(new Intent(Host.context(), UnitBrowseActivity.class));
	}

	/** A fresh account on the server stand-in, signed in in the app. */
	static UserSession signIn() {
		Reply reply = new Reply();
		lead().register("u" + System.nanoTime(), "pw", reply);
		UserSession session = (UserSession) reply.await();
		LeadApplication.getInstance().setUserSession(session);
		return session;
	}

	static View button(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A horizontal drag of dx over the pager, below its unit buttons. */
	private static void drag(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = dx < 0 ? view.getWidth() - 5 : 5, y = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i <= 4 && dx != 0; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** The showing dialog whose texts hold this text, or null. */
	static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && Host.texts(d).contains(text)) {
				return d;
			}
		}
		return null;
	}

	static class Reply extends TwitterAdapter {
		volatile Object value;

		@Override
		public void registerAccount(UserSession session) {
			value = session;
		}

		@Override
		public void orderCreate(Order order) {
			value = order;
		}

		@Override
		public void orderPay(String result) {
			value = result;
		}

		@Override
		public void orderGetState(OrderState state) {
			value = state;
		}

		@Override
		public void activityGetPageList(List<ActivityInfo> list) {
			value = list;
		}

		@Override
		public void getExperience(Experience experience) {
			value = experience;
		}

		@Override
		public void getCouponList(List<Coupon> coupons) {
			value = coupons;
		}

		@Override
		public void logout(boolean result) {
			value = result;
		}

		@Override
		public void onException(TwitterException e, TwitterMethod method) {
			value = e;
		}

		Object await() {
			assertTrue(Host.await(() -> value != null));
			return value;
		}
	}
}
