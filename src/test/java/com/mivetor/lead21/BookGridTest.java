/*
 * Exercises UserBookBrowseActivity, the per-unit book grid, against the test server. It covers
 * cell states signed out and signed in, the offline fallback and the swipe that closes the grid.
 * It also covers the name and level header, the result of the activity ticket shown on opening,
 * and the day and upgrade checks. cells renders every adapter cell as text built from which views
 * are visible, and page waits for that text to equal an expected string such as UNIT_1.
 * ActivityStore is emptied around each test because the ticket check depends on what it holds.
 */
package com.mivetor.lead21;

import static com.mivetor.lead21.HomeTest.dialog;
import static com.mivetor.lead21.HomeTest.settle;
import static com.mivetor.lead21.Host.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.LoginActivity;
import com.mivetor.lead21.resources.MaskedImageView;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.UnitBrowseActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.Book;
import twitter4j.CardInfo;
import twitter4j.UserSession;

/** The book grid: presets, stored and bought books in their states, going back, the name, ticket result, day and upgrade checks. */
@RunWith(RobolectricTestRunner.class)
public class BookGridTest {

	/**
	 * Both annotations on one method keep the JVM-wide store empty at each test's start and end.
	 */
	@Before
	@After
	public void clearStore() {
		ActivityStore.activities.clear();
	}

	/** Grade 0, unit 1 from the server, signed out: only the free book can be had. */
	static final String UNIT_1 = "The Red Hen|Read 0%|cloud, Sam and the Sun|locked, Big Bus Day|locked, Across the River|locked, -, -, -";

	@Test
	public void signedOutShowsTheUnitsBooksLockedButTheFreeOne() throws Exception {
		UserBookBrowseActivity grid = grid(null);
		page(grid, UNIT_1);
		// The loading cover is hidden once the unit's page has arrived.
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.loading_bg).getVisibility());
		// subject is private, so reflection reads it; a grid started with no extras shows Farm.
		java.lang.reflect.Field subject = UserBookBrowseActivity.class.getDeclaredField("subject");
		subject.setAccessible(true);
		assertEquals("Farm", subject.get(grid));
		// a locked book asks to sign in
		cell(grid, 1).findViewById(R.id.book_thumbnail).performClick();
		// Host.next returns the screen the grid started; signed out, a locked book opens
		// LoginActivity.
		assertEquals(LoginActivity.class, Host.next(grid).getClass());
	}

	@Test
	public void eachUnitShowsItsServerBooksEachInItsStateAfterALoginOnTheLoginScreen() throws Exception {
		// nanoTime keeps the account name unique on the server the tests share.
		String account = "u" + System.nanoTime();
		Host.buy(Host.register(account, "pw"), "B0003");
		// the free book was downloaded and unpacked
		new File(NetworkUtils.getDataPath(), "book0001I").mkdirs();
		ActivityController<UserBookBrowseActivity> grid = unit("Grade 1 Unit 1");
		page(grid.get(), UNIT_1.replace("cloud", "downloaded"));
		// a locked book opens the login screen; signed in, the unit's books are for sale, bought or free
		cell(grid.get(), 1).findViewById(R.id.book_thumbnail).performClick();
		// The grid is paused while the login screen runs and resumed afterwards, as Android would;
		// after the resume its page is the signed-in one.
		grid.pause();
		Host.logIn(Host.next(grid.get()), account, "pw");
		grid.resume();
		// Big Bus Day, bought above as B0003, shows progress from the cloud, while the other paid
		// books show price, cart and buy marks.
		page(grid.get(), "The Red Hen|Read 0%|downloaded, Sam and the Sun|¥4.00|cart|buy, Big Bus Day|Read 0%|cloud, "
				+ "Across the River|¥8.00|cart|buy, -, -, -");
		// Unit 2 has two books followed by two blank and three hidden cells, still seven in all.
		page(unit("Grade 1 Unit 2").get(), "My Cat Pip|¥3.00|cart|buy, Rain Again|¥4.00|cart|buy, , , -, -, -");

		// without network the books stored and those last listed as bought stay, each once
		shadowOf((ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String shown = cells(grid("Rain Again"));
		assertEquals("Network error, please try again.", ShadowToast.getTextOfLatestToast());
		// Splitting on "|Read" or "|¥" counts cells with progress or a price: six books. The next
		// line shows that Big Bus Day, both stored and bought, appears once.
		assertEquals(6, shown.split("\\|Read|\\|¥").length - 1);
		assertEquals(1, shown.split("Big Bus Day\\|Read 0%\\|cloud").length - 1);
	}

	@Test
	public void swipeRightGoesBack() throws Exception {
		UserBookBrowseActivity grid = grid(null);
		page(grid, UNIT_1);
		GridView books = (GridView) grid.findViewById(R.id.book_list);
		// A left fling (negative dx) must leave the grid open; only a right fling finishes it.
		fling(books, -200);
		assertFalse(grid.isFinishing());
		fling(books, 200);
		assertTrue(grid.isFinishing());
	}

	@Test
	public void nameFallsBackFromNicknameToEmailToUidAndFollowsTheEvents() throws Exception {
		UserSession plain = signIn();
		UserBookBrowseActivity grid = grid(null);
		// With no nickname or email, the header falls back to the session's uid.
		assertEquals(plain.uid, name(grid));

		String email = "u" + System.nanoTime() + "@mail.test";
		signIn(email);
		grid = grid(null);
		assertEquals(email, name(grid));
		// The events update the header at once, without idling, and an empty nickname falls back
		// to the email.
		NicknameEvents.changeNickname("Kid");
		assertEquals("Kid", name(grid));
		NicknameEvents.changeNickname("");
		assertEquals(email, name(grid));
		// an empty avatar also clears the level
		TextView level = (TextView) grid.findViewById(R.id.text_level);
		// The level arrives asynchronously, so it is awaited before the avatar event clears it.
		assertTrue(Host.await(() -> "1".equals(level.getText().toString())));
		NicknameEvents.changeAvatar("");
		assertEquals("", level.getText().toString());
		assertEquals(0, ((MaskedImageView) grid.findViewById(R.id.img_level_progress)).getProgress());
		// With the session cleared, a nickname event hides the name view instead of showing the
		// nickname.
		LeadApplication.getInstance().setUserSession(null);
		NicknameEvents.changeNickname("Kid");
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.tv_user_name).getVisibility());
	}

	@Test
	public void ticketResultNamesTheCardsInTheFirstCardsWording() throws Exception {
		// Each call signs up a fresh user, so the ticket is new and its result dialog appears.
		ticket(null, "You got cash coupons worth 5.0 yuan.");
		// Book cards join their book names with a comma and no space.
		ticket(Arrays.asList(card(3300, 0, "Big Bus Day"), card(3300, 0, "Across the River")), "You got book coupons for Big Bus Day,Across the River.");
		// 84.6 becomes 8.5: the preferential value is shown divided by ten to one decimal (8.46
		// rounds to 8.5).
		ticket(Arrays.asList(card(3100, 84.6f, null)), "You got discount coupons: 8.5 off.");
		// taken already: nothing is shown
		grid(null);
		settle();
		assertNull(dialog("You got"));
	}

	@Test
	public void gridReportsTheDayAndOffersTheUpgrade() throws Exception {
		signIn();
		UserBookBrowseActivity grid = grid(null);
		// latestDay is in the grid's own preferences; any positive value shows the day was
		// reported.
		assertTrue(Host.await(() -> grid.getPreferences(Context.MODE_PRIVATE).getLong("latestDay", 0) > 0));
		// Later closes the offer (Upgrade now: UpgradeServiceTest)
		assertTrue(Host.await(() -> dialog(HomeTest.OFFER) != null));
		Dialog offer = dialog(HomeTest.OFFER);
		// The left button is Later here; afterwards no service has been started.
		offer.findViewById(R.id.custom_dialog_left).performClick();
		assertFalse(offer.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A fresh user whose stored second activity has these cards (null: the server's) opens the grid and closes the result. */
	private static void ticket(List<CardInfo> cards, String text) throws Exception {
		// storeActivities gets a modifiable copy of the fixed-size list; null leaves the cards as
		// the server gives them.
		HomeTest.storeActivities(signIn(), cards == null ? null : new ArrayList<CardInfo>(cards));
		grid(null);
		assertTrue(text, Host.await(() -> dialog(text) != null));
		Dialog result = dialog(text);
		result.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(result.isShowing());
	}

	private static CardInfo card(long type, float preferential, String bookName) {
		CardInfo card = new CardInfo();
		card.cardType = type;
		card.preferential = preferential;
		if (bookName != null) {
			card.book = new Book();
			card.book.name = bookName;
		}
		return card;
	}

	/** Opens the grid and waits for a cell of this book (null: no wait). */
	private static UserBookBrowseActivity grid(String book) throws Exception {
		UserBookBrowseActivity grid = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		// With a null book the condition holds at once, so only the single idle follows.
		assertTrue(Host.await(() -> book == null || cells(grid).contains(book)));
		Host.idle(100);
		return grid;
	}

	/** Waits until the grid shows these cells. */
	private static void page(UserBookBrowseActivity grid, String cells) {
		assertTrue(cells, Host.await(() -> cells.equals(cells(grid))));
	}

	/** Home, then the unit's button: its grid. */
	private static ActivityController<UserBookBrowseActivity> unit(String name) throws Exception {
		UnitBrowseActivity home = HomeTest.home();
		HomeTest.find(home.findViewById(R.id.unit_pager), name).performClick();
		// The unit button's intent is built into a controller so tests can pause and resume the
		// grid.
		return Robolectric.buildActivity(UserBookBrowseActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	private static View cell(UserBookBrowseActivity grid, int position) {
		GridView books = (GridView) grid.findViewById(R.id.book_list);
		// A null convertView asks the adapter for a fresh cell built from its current data,
		// whatever is laid out on screen.
		return books.getAdapter().getView(position, null, books);
	}

	private static boolean shows(View cell, int id) {
		return cell.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Each cell as the user sees it: name|text|marks; "" a blank cell, "-" a hidden one. */
	private static String cells(UserBookBrowseActivity grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ((GridView) grid.findViewById(R.id.book_list)).getAdapter().getCount(); i++) {
			View cell = cell(grid, i);
			// A hidden wrapper starts the text with "-"; otherwise the first visible text is added
			// without a leading bar.
			String s = shows(cell, R.id.book_item_wrapper) ? "" : "-";
			for (int id : new int[] { R.id.book_name, R.id.book_desc }) {
				s += shows(cell, id) ? (s.isEmpty() ? "" : "|") + ((TextView) cell.findViewById(id)).getText() : "";
			}
			ImageView mark = (ImageView) cell.findViewById(R.id.downloaded_indicate);
			if (shows(cell, R.id.downloaded_indicate)) {
				// Only the ic_downloaded resource reads as downloaded; any other drawable on the
				// indicator reads as cloud.
				s += shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_downloaded ? "|downloaded" : "|cloud";
			}
			s += (shows(cell, R.id.pick_book) ? "|cart" : "") + (shows(cell, R.id.ic_to_buy) ? "|buy" : "")
					+ (shows(cell, R.id.book_locked) ? "|locked" : "");
			out.add(s);
		}
		return String.join(", ", out);
	}

	private static String name(UserBookBrowseActivity grid) {
		return ((TextView) grid.findViewById(R.id.tv_user_name)).getText().toString();
	}

	/** A quick horizontal fling of dx over the grid's blank cells. */
	private static void fling(GridView books, float dx) {
		// Position 5 minus the first visible position gives that cell's child index. y is the
		// midpoint between its top and the lower of its bottom and the grid's height, so the touch
		// stays inside the grid if the cell is cut off.
		View blank = books.getChildAt(5 - books.getFirstVisiblePosition());
		float x = books.getWidth() / 2f, y = (blank.getTop() + Math.min(blank.getBottom(), books.getHeight())) / 2f;
		long t = SystemClock.uptimeMillis();
		books.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++) {
			// Moves at a quarter, half and three quarters of dx, 10 ms apart, then the up at full
			// dx after 40 ms: a fast, straight swipe.
			books.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		books.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		Host.idle(100);
	}
}
