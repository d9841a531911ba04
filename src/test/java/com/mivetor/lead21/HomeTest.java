/*
 * Drives the home screen, UnitBrowseActivity, under Robolectric and checks its unit pager, the two
 * ways into the book grid, the signed-in level and progress, the once-a-day use-day report, the
 * activity ticket dialog and the upgrade offer. Each test starts a fresh screen through Host. It
 * then either idles the main looper or polls with Host.await until the replies from the app's
 * AsyncLead client, which arrive on background threads, have landed. ActivityStore.activities is
 * static and shared by every test in the JVM, so clearStore empties it around each test. settle,
 * dialog and find let a test tell "not shown" apart from "not shown yet".
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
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
import twitter4j.CardInfo;
import twitter4j.Experience;
import twitter4j.UserSession;

/** Home: the unit pager, the ways into the book grid, level, use days, ticket and upgrade offer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Text that picks out the upgrade dialog among shown dialogs; dialog(OFFER) is null while the
	 * offer is not on screen.
	 */
	static final String OFFER = "A new version is available";

	/** The store is JVM-wide; screens ask for a ticket when it holds three. */
	@Before
	@After
	public void clearStore() {
		// Running both before and after each test keeps a test that fails midway from leaving
		// stored activities for the next one.
		ActivityStore.activities.clear();
	}

	@Test
	public void pagerShowsDotsAndTextAndATapOpensThatGradesUnit() throws Exception {
		UnitBrowseActivity home = home();
		// The dots group must hold one child per grade page, six here, as the loop below reads
		// children 0 to 5.
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.unit_pager), dots = (ViewGroup) home.findViewById(R.id.page_dots);
		// Page 0 is the first grade, so the header reads "Grade 1 / 6" before any paging.
		assertTrue(Host.texts(home).contains("Grade 1 / 6"));
		((android.support.v4.view.ViewPager) pager).setCurrentItem(2);
		((android.support.v4.view.ViewPager) pager).setCurrentItem(3);
		// Paging through 2 on the way to 3 checks that the dot of the page just left is cleared,
		// not only the dot of the start page; 500 ms of looper time lets the scroll and
		// page-change callbacks run.
		Host.idle(500);
		// the dot of the page left is cleared, only the shown page's is set
		for (int i = 0; i < 6; i++) {
			assertEquals("dot " + i, i == 3, dots.getChildAt(i).isSelected());
		}
		assertTrue(Host.texts(home).contains("Grade 4 / 6"));
		// find searches the pager's views for a TextView with exactly this text, so the unit
		// button must belong to a page the pager has built.
		find(pager, "Grade 4 Unit 2").performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(UserBookBrowseActivity.class.getName(), open.getComponent().getClassName());
		// The extras are checked as sent: "Grade 4" carries grade 3, while "Unit 2" carries unit
		// 2.
		assertEquals(3, open.getIntExtra("grade", -1));
		assertEquals(2, open.getIntExtra("unit", -1));
	}

	@Test
	public void myBooksAndALongLeftDragOpenTheGrid() throws Exception {
		UnitBrowseActivity home = home();
		// Host.next both takes and starts the requested intent, so the null checks below only see
		// requests made after this click.
		home.findViewById(R.id.btn_my_books).performClick();
		assertEquals(UserBookBrowseActivity.class, Host.next(home).getClass());
		View pager = home.findViewById(R.id.unit_pager);
		// The width comes from pager_layout as measured during setup's layout pass and scales
		// every drag below.
		int width = home.findViewById(R.id.pager_layout).getMeasuredWidth();
		// A left drag of 0.6 width followed by a right drag of 0.8 width must open nothing; with a
		// 1000-pixel layout these are -600 and +800 pixels.
		drag(pager, -width * 0.6f);
		drag(pager, width * 0.8f);
		assertNull(shadowOf(home).getNextStartedActivity());
		// A left drag of 0.7 width, -700 pixels on a 1000-pixel layout, is the one that starts the
		// grid.
		drag(pager, -width * 0.7f);
		assertEquals(UserBookBrowseActivity.class, Host.next(home).getClass());
		// a later tap is no drag
		drag(pager, 0);
		// With dx 0, drag sends only DOWN and UP at the same point, so the grid must not open a
		// second time.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void signedInHomeShowsTheLevelAndRefreshFollows() throws Exception {
		// The session is in LeadApplication before the screen is created, so the screen starts
		// signed in.
		Host.signIn();
		UnitBrowseActivity home = home();
		TextView level = (TextView) home.findViewById(R.id.text_level);
		ProgressBar progress = (ProgressBar) home.findViewById(R.id.level_progress);
		// A new account shows level 1; await runs the looper because the reply arrives from a
		// background thread.
		assertTrue(Host.await(() -> "1".equals(level.getText().toString())));
		// latestDay turns positive once the use-day report is accepted, so the refresh below
		// already sees that day's points.
		assertTrue(Host.await(() -> home.getPreferences(Context.MODE_PRIVATE).getLong("latestDay", 0) > 0));
		// the reported day counts 10 points
		home.findViewById(R.id.btn_refresh).performClick();
		assertTrue(Host.await(() -> progress.getProgress() == 10));
		// With the session cleared, refresh empties the level and progress at once; both are read
		// without waiting for any reply.
		LeadApplication.getInstance().setUserSession(null);
		home.findViewById(R.id.btn_refresh).performClick();
		assertEquals("", level.getText().toString());
		assertEquals(0, progress.getProgress());
	}

	@Test
	public void useDayIsReportedOnceADayAndKeptOnlyWhenTheServerTakesIt() throws Exception {
		// today is 00:01 of the current day, earlier than now yet on the same calendar day; before
		// is taken prior to any report, so a newly stored latestDay can be told from an old one.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 1);
		long today = day.getTimeInMillis(), before = System.currentTimeMillis();
		UserSession session = Host.signIn();
		// reported earlier today: nothing is sent, the server counts no use day
		assertEquals(today, homeWithLatestDay(today).getLong("latestDay", -1));
		assertEquals(0, ((Experience) Host.call(r -> Host.lead().getExperience(session.sessionId, r))).progress);
		// reported yesterday: sent again, and now is kept
		SharedPreferences prefs = homeWithLatestDay(today - 3600000L);
		// The stored value is replaced by the time of the new report, which is at least before.
		assertTrue(Host.await(() -> prefs.getLong("latestDay", -1) >= before));
		assertEquals(10, ((Experience) Host.call(r -> Host.lead().getExperience(session.sessionId, r))).progress);
		// refused (the session ended on the server): no day is kept
		Host.call(r -> Host.lead().logout(session.sessionId, r));
		assertEquals(0L, homeWithLatestDay(0L).getLong("latestDay", -1));
	}

	@Test
	public void ticketOfTheSecondActivityIsShownOnce() throws Exception {
		// Null cards keep the server's activity list unchanged before it is saved into the store
		// the screens read.
		storeActivities(Host.signIn(), null);
		home();
		String text = "You have got this activity's gift.";
		// The dialog appears only after the ticket reply has come back, hence the wait.
		assertTrue(Host.await(() -> dialog(text) != null));
		Dialog ticket = dialog(text);
		assertTrue(Host.texts(ticket).contains("Notice"));
		// The right button of the custom dialog closes the ticket dialog.
		ticket.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(ticket.isShowing());
		// taken already: the server refuses, nothing is shown
		home();
		// settle waits for the refusal to arrive, so a null dialog afterwards means it was never
		// shown rather than not shown yet.
		settle();
		assertNull(dialog(text));
	}

	@Test
	public void upgradeIsOfferedWhenTheServerIsNewerAndUpgradeNowStartsTheDownload() throws Exception {
		// not while an APK download runs, nor for the server's own version
		ApkDownloader.getDownloadMap().put("running", new ApkInfo());
		// The finally removes the fake entry even when the assertion fails, since getDownloadMap
		// is static and the entry would keep suppressing the offer in later tests.
		try {
			home();
			settle();
			assertNull(dialog(OFFER));
		} finally {
			ApkDownloader.getDownloadMap().remove("running");
		}
		// Robolectric's mutable package info sets the app's own versionCode; the server's upgrade
		// reply carries versionCode 2, as the service extra checks at the end.
		PackageInfo info = shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo(Host.context().getPackageName());
		// Equal versions, 2 against the server's 2, bring no offer.
		info.versionCode = 2;
		home();
		settle();
		assertNull(dialog(OFFER));
		// Version 1 is below the server's 2, so the offer is shown.
		info.versionCode = 1;
		home();
		assertTrue(Host.await(() -> dialog(OFFER) != null));
		Dialog offer = dialog(OFFER);
		assertTrue(Host.texts(offer).contains("New version"));
		TextView later = (TextView) offer.findViewById(R.id.custom_dialog_left), now = (TextView) offer.findViewById(R.id.custom_dialog_right);
		assertEquals("Later", later.getText().toString());
		later.performClick();
		assertFalse(offer.isShowing());
		// Later only closes the dialog; no service is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// shown again, Upgrade now closes it and starts the download service with the offer
		offer.show();
		assertEquals("Upgrade now", now.getText().toString());
		now.performClick();
		assertFalse(offer.isShowing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("android.intent.action.LEAD_VERSION_UPGRADE", service.getAction());
		// The service gets the server's ApkInfo as a Serializable under APP_KEY, and its
		// versionCode 2 ties it to the offer just shown.
		assertEquals(2, ((ApkInfo) service.getSerializableExtra("APP_KEY")).versionCode);
	}

	static UnitBrowseActivity home() throws Exception {
		// Each call builds and fully sets up a new home screen, so the tests above can open home
		// several times in a row.
		return Host.start(new Intent(Host.context(), UnitBrowseActivity.class));
	}

	/** Opens home with this latestDay stored; its preferences once the replies are in. */
	private static SharedPreferences homeWithLatestDay(long latestDay) {
		// Only create runs here, so latestDay is stored before start and resume; commit writes it
		// synchronously.
		ActivityController<UnitBrowseActivity> controller = Robolectric.buildActivity(UnitBrowseActivity.class).create();
		SharedPreferences prefs = controller.get().getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putLong("latestDay", latestDay).commit();
		controller.start().resume().visible();
		// settle lets the report's reply land, so the returned preferences hold the final value.
		settle();
		return prefs;
	}

	/** Stores the server's activity list as the activities tab does; the second entry gets these cards unless null. */
	static void storeActivities(UserSession session, List<CardInfo> cards) {
		@SuppressWarnings("unchecked")
		List<ActivityInfo> list = (List<ActivityInfo>) Host.call(r -> Host.lead().activityGetPageList(session.sessionId, "", 1, 20, r));
		if (cards != null) {
			// Index 1 is the second entry, so the list must hold at least two activities whenever
			// cards are given.
			list.get(1).cardInfos = cards;
		}
		// The saved list fills ActivityStore.activities, which clearStore empties again after the
		// test.
		ActivityStore.save(Host.context(), list);
	}

	/** Waits until the calls the screens made are answered (the client answers in turn). */
	static void settle() {
		try {
			// The sleep gives requests that the screens just made a head start, so they are queued
			// before the request below.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// The empty session id may well be refused; Host.call accepts an exception as a reply, so
		// any answer marks the earlier requests as answered.
		Host.call(r -> Host.lead().getExperience("", r));
		// This runs the main-looper callbacks that the earlier replies posted.
		Host.idle(100);
	}

	/** The showing dialog whose texts hold this text, or null. */
	static Dialog dialog(String text) {
		// getShownDialogs still lists dismissed dialogs, so isShowing keeps only those on screen.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && Host.texts(d).contains(text)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly, returning null
	 * when none matches; unlike Host.texts it ignores visibility.
	 */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A horizontal drag of dx over the pager, below its unit buttons. */
	private static void drag(View view, float dx) {
		// All events share downTime t; eventTime advances 10 ms per move and reaches 60 ms at UP.
		long t = SystemClock.uptimeMillis();
		// A left drag starts 5 px from the right edge and a right drag 5 px from the left, so the
		// whole dx stays inside the view; y is 5 px above the bottom.
		float x = dx < 0 ? view.getWidth() - 5 : 5, y = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves at i/4 of dx: dx -600 from x 995 gives 995, 845, 695, 545, 395. dx 0 skips
		// the moves and makes a tap.
		for (int i = 0; i <= 4 && dx != 0; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		// UP lands at x + dx, the same point as the last move.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
