/*
 * Drives the profile's activities tab and the activity detail screen under Robolectric against the
 * test server. It checks that the tab's list fills ActivityStore with the three server activities
 * and that a save and reload keeps them. It also checks that opening an entry loads that entry's
 * page and reports the result of taking its ticket. Each test signs in a fresh session, and
 * ActivityStore is emptied before and after every test so stored entries never carry over. Dialog
 * text is read back through shown and dialog, and couponActivities asks the server which
 * activities' cards the current session holds.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.mivetor.lead21.resources.ActivityDetailActivity;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.ActivityStore;

import twitter4j.ActivityInfo;
import twitter4j.Coupon;
import twitter4j.UserSession;

/** The profile's activities tab, ActivityStore and the activity detail page. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	/**
	 * Reassigned by every Host.signIn, so couponActivities always asks about the user now acting;
	 * a new session starts with no cards.
	 */
	private UserSession session;

	@Before
	public void signIn() {
		// Emptied before signing in so the tab and the detail screen start from an empty store,
		// whatever ran earlier in this JVM.
		ActivityStore.activities.clear();
		session = Host.signIn();
	}

	/** The store is JVM-wide; other screens act when it holds three. */
	@After
	public void clearStore() {
		ActivityStore.activities.clear();
	}

	@Test
	public void tabListsStoresAndOpensItsOwnPageWithATicketAndItsCard() throws Exception {
		ListView list = openTab();
		// The names follow the server's list order, which the detail screen indexes by position:
		// position 0 is Discount week, id 1.
		assertEquals("[Discount week, Welcome gift, Free book club]", names(ActivityStore.activities));
		// kept where ActivityStore.load finds it on the next start
		ActivityStore.activities.clear();
		// Clearing the in-memory list first proves that load reads back what the tab saved, rather
		// than finding the entries still in memory.
		ActivityStore.load(Host.context());
		assertEquals("[Discount week, Welcome gift, Free book club]", names(ActivityStore.activities));

		// A null view with position 0 and id 0 goes straight to the list's click listener, which
		// is expected to start ActivityDetailActivity for that row.
		list.performItemClick(null, 0, 0);
		ActivityDetailActivity detail = Host.next((Activity) list.getContext());
		// -1 is only the fallback for a missing extra, so a lost extra fails here instead of
		// matching by chance.
		assertEquals(0, detail.getIntent().getIntExtra(ActivityDetailActivity.EXTRA_POSITION, -1));
		assertEquals(1, ((ActivityInfo) detail.getIntent().getSerializableExtra(ActivityDetailActivity.EXTRA_ACTIVITY)).id);
		// position 0 shows the page of its own entry, with the loading dialog until it finishes
		WebView web = (WebView) detail.findViewById(R.id.article_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		// The web view loads the stored entry's imageUrl, and that URL ends with the entry's id.
		assertEquals(ActivityStore.activities.get(0).imageUrl, url);
		assertTrue(url.endsWith("/activities/1.html"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client callbacks are called by hand, so the ProgressDialog can be checked as shown
		// after onPageStarted and dismissed after onPageFinished.
		client.onPageStarted(web, url, null);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading\u2026", shadowOf(loading).getMessage().toString());
		client.onPageFinished(web, url);
		assertFalse(loading.isShowing());

		// can join, may get a card: the ticket, then the card summary (85 -> 8.5)
		assertTrue(Host.await(() -> shown().contains("You got discount coupons: 8.5 off.")));
		// the page list asks a ticket for every listed activity: the open ones grant their cards
		Host.idle(100);
		// Activity 3 never appears because this user cannot join it, as the second test shows, so
		// only two cards exist.
		assertTrue(Host.await(() -> "[1, 2]".equals(couponActivities())));
		Dialog message = dialog("You got discount coupons: 8.5 off.");
		// custom_dialog_right is the Cancel button, and it also dismisses the coupon message.
		message.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(message.isShowing());

		// another user opens Welcome gift: once the page list's tickets have run, only its own card shows
		session = Host.signIn();
		// The same list is reused; its context is still the profile screen, so Host.next finds the
		// detail screen it has just started.
		list.performItemClick(null, 1, 1);
		ActivityDetailActivity welcome = Host.next((Activity) list.getContext());
		assertTrue(shadowOf((WebView) welcome.findViewById(R.id.article_web_view)).getLastLoadedUrl()
				.endsWith("/activities/2.html"));
		Host.idle(100);
		// [2, 1]: for this user the screen's own ticket for Welcome gift (id 2) is granted before
		// the page list's ticket grants activity 1.
		assertTrue(Host.await(() -> "[2, 1]".equals(couponActivities())));
		Host.idle(100);
		// Exactly one line, so the page list's tickets show no dialog of their own; only the
		// opened entry's card is announced.
		assertEquals("You got cash coupons worth 5.0 yuan.\n", shown());
		dialog("5.0 yuan").findViewById(R.id.custom_dialog_right).performClick();
		assertEquals("", shown());
	}

	@Test
	public void joinChecksFollowTheActivityState() throws Exception {
		// cards of 1 and 2 already taken: every later ticket fails and shows nothing
		for (long id = 1; id <= 2; id++) {
			Host.Reply reply = new Host.Reply();
			Host.lead().activityGetTicket(session.sessionId, id, reply);
			// Boolean.TRUE confirms both tickets were granted now, so later tickets for activities
			// 1 and 2 on this session find the cards already held.
			assertEquals(Boolean.TRUE, reply.await());
		}
		@SuppressWarnings("unchecked")
		List<ActivityInfo> server = (List<ActivityInfo>) Host.call(r -> Host.lead().activityGetPageList(session.sessionId, "", 1, 20, r));
		// The store is filled directly from the server list, so the detail screen's positions
		// index exactly these three entries.
		ActivityStore.save(Host.context(), server);

		// holds the card already: nothing
		open(0, server.get(0));
		// An empty result means a held card suppresses every message, not only the coupon text.
		assertEquals("", shown());

		// cannot join (position 2 shows the page of entry 2); OK and Cancel both close the dialog
		for (int button : new int[] { R.id.custom_dialog_left, R.id.custom_dialog_right }) {
			// A fresh detail screen each round, so both buttons are checked against the same
			// freshly shown dialog.
			ActivityDetailActivity detail = open(2, server.get(2));
			assertTrue(shadowOf((WebView) detail.findViewById(R.id.article_web_view)).getLastLoadedUrl()
					.endsWith("/activities/3.html"));
			assertEquals("You cannot join this activity.\n", shown());
			Dialog dialog = dialog("You cannot join this activity.");
			assertEquals("Notice", ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
			assertEquals("OK", ((TextView) dialog.findViewById(R.id.custom_dialog_left)).getText().toString());
			assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.custom_dialog_right)).getText().toString());
			dialog.findViewById(button).performClick();
			assertEquals("", shown());
		}

		// can join, no card to get: the activity's name; not three stored: no page
		ActivityStore.activities.clear();
		ActivityInfo promo = new ActivityInfo();
		promo.id = 9;
		promo.name = "Reading month";
		promo.canJoinAct = true;
		ActivityDetailActivity detail = open(1, promo);
		// No URL was loaded although position 1 was passed.
		assertEquals("", shadowOf((WebView) detail.findViewById(R.id.article_web_view)).getLastLoadedUrl());
		assertEquals("Welcome to the activity Reading month.\n", shown());
		dialog("Reading month").findViewById(R.id.custom_dialog_right).performClick();
		assertEquals("", shown());
		// Still [1, 2]: joining the id 9 entry added no card for this user.
		assertEquals("[1, 2]", couponActivities());

		// a new user may get a card, but the entry lists none: the ticket is taken, no message shows
		session = Host.signIn();
		ActivityInfo cardless = new ActivityInfo();
		cardless.id = 2;
		cardless.canJoinAct = cardless.canGetCard = true;
		open(1, cardless);
		// [2, 1] shows that the server granted card 2 for this ticket and card 1 for the page
		// list's, even though the entry carries no card list.
		assertTrue(Host.await(() -> "[2, 1]".equals(couponActivities())));
		Host.idle(100);
		assertEquals("", shown());
	}

	/**
	 * Starts the profile screen and clicks the indicator child labelled Activities. It then
	 * searches the whole window until a ListView of the three server activities appears; found is
	 * cleared on each await round so it holds at most one pass's matches.
	 */
	private ListView openTab() throws Exception {
		Activity profile = Host.start(new Intent(Host.context(), ProfileTabActivity.class));
		ViewGroup tabs = (ViewGroup) profile.findViewById(R.id.indicator);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if ("Activities".equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
				tabs.getChildAt(i).performClick();
			}
		}
		List<ListView> found = new ArrayList<ListView>();
		assertTrue(Host.await(() -> {
			found.clear();
			find(profile.getWindow().getDecorView(), found);
			return !found.isEmpty();
		}));
		return found.get(0);
	}

	/**
	 * Depth-first search for a ListView of exactly three rows whose first item equals the string
	 * Discount week, so the adapter must hold names. A match is not searched inside, and only
	 * ViewGroups are descended.
	 */
	private static void find(View view, List<ListView> out) {
		if (view instanceof ListView && ((ListView) view).getCount() == 3
				&& "Discount week".equals(((ListView) view).getItemAtPosition(0))) {
			out.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Opens the detail page as the tab does and lets its page list, tickets and replies settle. */
	private static ActivityDetailActivity open(int position, ActivityInfo info) throws Exception {
		Intent intent = new Intent(Host.context(), ActivityDetailActivity.class);
		intent.putExtra(ActivityDetailActivity.EXTRA_POSITION, position);
		intent.putExtra(ActivityDetailActivity.EXTRA_ACTIVITY, info);
		ActivityDetailActivity detail = Host.start(intent);
		// Four rounds of a real 100 ms sleep plus main-looper idling give background replies time
		// to post back before the caller reads dialogs.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(100);
			Host.idle(100);
		}
		return detail;
	}

	/** The messages of the app's dialogs on screen, one per line. */
	private static String shown() {
		StringBuilder out = new StringBuilder();
		// Dismissed dialogs stay in getShownDialogs, so isShowing filters them; dialogs without
		// the custom message view, such as the ProgressDialog, are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(R.id.custom_dialog_message);
			if (d.isShowing() && message != null) {
				out.append(message.getText()).append('\n');
			}
		}
		return out.toString();
	}

	/** The last shown dialog with that message. */
	private static Dialog dialog(String text) {
		// Matching is by substring, so callers may pass part of a message, e.g. "5.0 yuan".
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(R.id.custom_dialog_message);
			if (d.isShowing() && message != null && message.getText().toString().contains(text)) {
				found = d;
			}
		}
		// The searched text becomes the failure message, naming the dialog that was expected.
		assertTrue(text, found != null);
		return found;
	}

	private static String names(List<ActivityInfo> list) {
		List<String> names = new ArrayList<String>();
		for (ActivityInfo a : list) {
			names.add(a.name);
		}
		return names.toString();
	}

	/** The activities whose cards the signed-in user holds, from the server. */
	private String couponActivities() {
		@SuppressWarnings("unchecked")
		List<Coupon> coupons = (List<Coupon>) Host.call(r -> Host.lead().getCouponList(session.sessionId, r));
		List<Long> ids = new ArrayList<Long>();
		for (Coupon c : coupons) {
			ids.add(c.actId);
		}
		return ids.toString();
	}
}
