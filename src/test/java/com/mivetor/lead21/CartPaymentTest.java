/*
 * Covers the shopping cart and the payment screen, reached from the book grid, against the test
 * server. The static helpers are reused elsewhere: grid builds the grid and waits for its page,
 * and signUpAfterBrowsing signs a new account in through the login screen a locked book opens.
 * cell, tap, bubble and price read or press a named book's cell. The server is queried directly
 * through ask and lead() to set up or check golden balance, coupons and owned books, while
 * AccountDatabase holds the stored cart that survives restarts. channel handles the payment modes
 * that leave for a screen of their own.
 */
package com.mivetor.lead21;

import static com.mivetor.lead21.Host.ask;
import static com.mivetor.lead21.Host.giveGolden;
import static com.mivetor.lead21.Host.lead;
import static com.mivetor.lead21.Host.signIn;
import static com.mivetor.lead21.RechargeTest.balance;
import static com.mivetor.lead21.RechargeTest.press;
import static com.mivetor.lead21.RechargeTest.settle;
import static com.mivetor.lead21.RechargeTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.PaymentActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.ShoppingCartActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;

import twitter4j.Book;
import twitter4j.LeadServer;
import twitter4j.Order;
import twitter4j.UserSession;

/** The cart and paying for books, from the book grid. */
@RunWith(RobolectricTestRunner.class)
public class CartPaymentTest {

	/**
	 * A controller rather than Host.start, so callers can pause, stop, restart or destroy the
	 * grid; null gives awaitPage no earlier loader.
	 */
	static ActivityController<UserBookBrowseActivity> grid() {
		ActivityController<UserBookBrowseActivity> grid = Robolectric.buildActivity(UserBookBrowseActivity.class,
				new Intent(Host.context(), UserBookBrowseActivity.class)).setup();
		Host.awaitPage(grid.get(), null);
		return grid;
	}

	/** Browsing signed out, a fresh account signs in on the login screen that a locked book opens. */
	static UserSession signUpAfterBrowsing() throws Exception {
		String account = "u" + System.nanoTime();
		Host.register(account, "pw");
		ActivityController<UserBookBrowseActivity> grid = grid();
		// Sam and the Sun is locked while signed out, so its thumbnail opens the login screen.
		tap(grid.get(), "Sam and the Sun", R.id.book_thumbnail);
		return Host.logIn(Host.next(grid.get()), account, "pw");
	}

	static View cell(Activity grid, String name) {
		// Only cells laid out as children are searched, so a book not on screen yields null.
		ViewGroup cells = grid.findViewById(R.id.book_list);
		for (int i = 0; i < cells.getChildCount(); i++) {
			TextView text = (TextView) cells.getChildAt(i).findViewById(R.id.book_name);
			if (text != null && name.contentEquals(text.getText())) {
				return cells.getChildAt(i);
			}
		}
		return null;
	}

	static void tap(Activity grid, String name, int view) {
		cell(grid, name).findViewById(view).performClick();
		Host.idle(100);
	}

	static String bubble(Activity grid) {
		TextView bubble = (TextView) grid.findViewById(R.id.bubble_in_cart);
		// A hidden bubble reads as an empty cart.
		return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : "";
	}

	static String price(Activity grid, String name) {
		return ((TextView) cell(grid, name).findViewById(R.id.book_desc)).getText().toString();
	}

	static List<Book> page(UserSession s, int unit) {
		// Grade 0 and the unit number select that unit's book list.
		return (List<Book>) ask(r -> lead().getPageList(0, unit, s.sessionId, r));
	}

	/** The account buys the book on another device, with golden. */
	static void buyElsewhere(UserSession s, String bookId) {
		Order order = (Order) ask(r -> lead().orderCreate(s.sessionId, bookId, r));
		// The order is finished at its own price, so the account's golden drops by the book's
		// price, as balance checks later rely on.
		assertTrue((Boolean) ask(r -> lead().orderFinish(s.sessionId, order.orderId, String.valueOf(order.money), 0, "0", r)));
	}

	static List<String> names(List<Book> books) {
		List<String> names = new ArrayList<String>();
		for (Book book : books) {
			names.add(book.name);
		}
		return names;
	}

	static List<String> owned(UserSession s) {
		return names((List<Book>) ask(r -> lead().getBuyBookList(s.sessionId, 0, "100", r)));
	}

	/** The payment screen as the cart's checkout opens it. */
	static PaymentActivity pay(Book... books) throws Exception {
		// The books travel as a serializable ArrayList under RESULT, the key the cart screen is
		// also started with.
		return Host.start(new Intent(Host.context(), PaymentActivity.class).putExtra("RESULT", new ArrayList<Book>(Arrays.asList(books))));
	}

	@Test
	public void addToCartCountsTheBooksAndKeepsThemOverARestart() throws Exception {
		signUpAfterBrowsing();
		ActivityController<UserBookBrowseActivity> grid = grid();
		tap(grid.get(), "Sam and the Sun", R.id.pick_book);
		assertEquals("1", bubble(grid.get()));
		// A second tap on the same book only toasts; the count stays 1.
		tap(grid.get(), "Sam and the Sun", R.id.pick_book);
		assertEquals("\"Sam and the Sun\" has been in your cart.", ShadowToast.getTextOfLatestToast());
		assertEquals("1", bubble(grid.get()));
		tap(grid.get(), "Across the River", R.id.pick_book);
		assertEquals("2", bubble(grid.get()));
		// Destroying the grid and building a new one shows the cart count is read back from
		// storage.
		grid.pause().stop().destroy();

		UserBookBrowseActivity again = grid().get();
		assertTrue(Host.await(() -> "2".equals(bubble(again))));
		tap(again, "Across the River", R.id.pick_book);
		assertEquals("\"Across the River\" has been in your cart.", ShadowToast.getTextOfLatestToast());
		assertEquals("2", bubble(again));
	}

	@Test
	public void buyNowPaysWithGoldenAndTheGridShowsTheBooksBought() throws Exception {
		UserSession s = signUpAfterBrowsing();
		giveGolden(s, 50);
		ActivityController<UserBookBrowseActivity> grid = grid();
		tap(grid.get(), "Sam and the Sun", R.id.pick_book);
		// ic_to_buy opens the cart at once, holding both this book and the one already picked.
		tap(grid.get(), "Big Bus Day", R.id.ic_to_buy);
		// Pausing and stopping the grid mirrors the cart covering it, so it can be restarted
		// later.
		grid.pause().stop();
		Activity cart = Host.next(grid.get());
		assertTrue(Host.texts(cart).contains("Sam and the Sun\n¥4.00\nBig Bus Day\n¥6.00\n"));
		assertTrue(Host.texts(cart).contains("Amount: ¥10.00"));
		cart.findViewById(R.id.cart_checkout).performClick();
		// The left button confirms; the cart then finishes and starts the payment screen.
		press("Pay ¥10.00 for 2 books?", R.id.custom_dialog_left);
		assertTrue(cart.isFinishing());

		Activity pay = Host.next(cart);
		assertTrue(Host.texts(pay).contains("《Sam and the Sun》, 《Big Bus Day》\nAmount: ¥10.00"));
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("Payment completed.")));
		press("Payment completed.", R.id.custom_dialog_left);
		assertTrue(pay.isFinishing());
		// 50 golden minus 4.00 and 6.00 leaves 40.
		assertEquals(40, balance(s), 0.001);
		assertTrue(AccountDatabase.getInstance(Host.context()).queryCartBooks().isEmpty());

		// The loader of the page already shown is kept, so awaitPage can tell it apart from the
		// page reloaded after the restart.
		Loader<?> shown = grid.get().getSupportLoaderManager().getLoader(0);
		grid.restart().resume();
		Host.awaitPage(grid.get(), shown);
		assertEquals("Read 0%", price(grid.get(), "Sam and the Sun"));
		assertEquals("Read 0%", price(grid.get(), "Big Bus Day"));
		// A bought book's buy mark is GONE, not just invisible.
		assertEquals(View.GONE, cell(grid.get(), "Big Bus Day").findViewById(R.id.ic_to_buy).getVisibility());
		assertEquals("¥8.00", price(grid.get(), "Across the River"));
		assertEquals("", bubble(grid.get()));
	}

	@Test
	public void cartDropsBooksBoughtElsewhereAndPricesUsableCoupons() throws Exception {
		UserSession s = signUpAfterBrowsing();
		giveGolden(s, 50);
		for (long activity : new long[] { 2, 1 }) {
			// Welcome gift (2) gives the 5 yuan cash card and Discount week (1) the 0.85 discount
			// card.
			ask(r -> lead().activityGetTicket(s.sessionId, activity, r));
		}
		ActivityController<UserBookBrowseActivity> grid = grid();
		tap(grid.get(), "Sam and the Sun", R.id.pick_book);
		// Sam and the Sun is bought on the server after entering the cart, so the cart must notice
		// this when it opens.
		buyElsewhere(s, "B0002");
		tap(grid.get(), "Big Bus Day", R.id.pick_book);
		tap(grid.get(), "Across the River", R.id.ic_to_buy);
		grid.pause().stop();
		Activity cart = Host.next(grid.get());
		assertTrue(Host.await(() -> showing("These books can no longer be bought: 《Sam and the Sun》")));
		press("These books can no longer be bought", R.id.custom_dialog_left);
		// discount card first, then cash card; the total before choosing one
		assertTrue(Host.await(() -> Host.texts(cart).contains(
				"Big Bus Day\n¥6.00\nAcross the River\n¥8.00\nCoupons\nDiscount week\nWelcome gift\nAmount: ¥14.00")));
		ViewGroup coupons = (ViewGroup) cart.findViewById(R.id.coupon_container);
		// Selecting both: 14.00 times 0.85 is 11.90, and less the 5.00 cash card that gives 6.90;
		// the discount applies before the cash card.
		coupons.getChildAt(0).performClick();
		coupons.getChildAt(1).performClick();
		// (6 + 8) * 0.85 - 5
		assertTrue(Host.texts(cart).contains("Amount: ¥6.90"));
		cart.findViewById(R.id.cart_checkout).performClick();
		press("Pay ¥6.90 for 2 books?", R.id.custom_dialog_left);
		settle();
		// the book bought elsewhere has left the stored cart
		AccountDatabase db = AccountDatabase.getInstance(Host.context());
		// Only the books still in the order remain stored, in their order.
		assertEquals(Arrays.asList("Big Bus Day", "Across the River"), names(db.queryCartBooks()));

		Activity pay = Host.next(cart);
		assertTrue(Host.texts(pay).contains("Amount: ¥6.90"));
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("Payment completed.")));
		// 4.00 for the book bought elsewhere plus 6.90 here: 50 - 4 - 6.9 = 39.1, compared within
		// 0.01.
		assertEquals(50 - 4 - 6.9, balance(s), 0.01);
		// used coupons are no longer offered
		Activity next = Host.start(new Intent(Host.context(), ShoppingCartActivity.class));
		settle();
		assertFalse(Host.texts(next).contains("Discount week") || Host.texts(next).contains("Welcome gift"));
	}

	@Test
	public void cartFooterFollowsTheScrollAndAnEmptyCartCloses() throws Exception {
		UserSession s = signIn();
		ArrayList<Book> books = new ArrayList<Book>(page(s, 1));
		// Units 1 and 2 together make a list long enough to scroll, priced 0 + 4 + 6 + 8 plus 3 +
		// 4 = 25.00.
		books.addAll(page(s, 2));
		Activity cart = Host.start(new Intent(Host.context(), ShoppingCartActivity.class).putExtra("RESULT", books));
		settle();
		ListView list = (ListView) cart.findViewById(R.id.cart_list);
		View bar = cart.findViewById(R.id.cart_footer_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Amount: ¥25.00", ((TextView) cart.findViewById(R.id.cart_footer_total)).getText().toString());
		// Scrolling down sets the footer bar to GONE; scrolling back shows it again.
		list.scrollListBy(2000);
		assertEquals(View.GONE, bar.getVisibility());
		list.scrollListBy(-2000);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Started without RESULT the cart is empty, so checkout warns, then closes without
		// starting another screen.
		Activity empty = Host.start(new Intent(Host.context(), ShoppingCartActivity.class));
		empty.findViewById(R.id.cart_footer_checkout).performClick();
		press("Your cart is empty.", R.id.custom_dialog_left);
		assertTrue(empty.isFinishing());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void serverErrorsShowTheirDialogs() throws Exception {
		UserSession s = signIn();
		List<Book> page = page(s, 1);
		// Index 0 is the free book, so indexes 1 to 3 are the books priced 4.00, 6.00 and 8.00.
		Book sam = page.get(1), bus = page.get(2), river = page.get(3);
		// A new account has no golden, so the 12.00 order fails.
		PaymentActivity pay = pay(sam, river);
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("Not enough golden coins.")));
		press("Not enough golden coins.", R.id.custom_dialog_right);
		assertFalse(showing("Not enough golden coins."));

		// 20723: a book bought elsewhere meanwhile; the button drops it from the order and the stored cart
		giveGolden(s, 18);
		AccountDatabase db = AccountDatabase.getInstance(Host.context());
		// All three are stored, so the test can see which ones the error handling removes.
		db.saveCartBooks(Arrays.asList(sam, bus, river));
		buyElsewhere(s, "B0002");
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("You have already bought Sam and the Sun.")));
		press("You have already bought", R.id.custom_dialog_right);
		// Big Bus Day stays in the stored cart because it was never in this order.
		assertTrue(Host.texts(pay).contains("《Across the River》\nAmount: ¥8.00"));
		assertEquals(Arrays.asList("Big Bus Day", "Across the River"), names(db.queryCartBooks()));
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("Payment completed.")));
		// with none left the order expires and the screen closes
		pay = pay(bus);
		buyElsewhere(s, "B0003");
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("You have already bought Big Bus Day.")));
		press("You have already bought", R.id.custom_dialog_right);
		assertTrue(pay.isFinishing());
		assertTrue(db.queryCartBooks().isEmpty());

		Book gone = new Book();
		// An id the server has no book for.
		gone.bookId = "B9999";
		gone.name = "Gone";
		pay = pay(gone);
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("The book id is wrong.")));
	}

	@Test
	public void noBooksAndNoNetwork() throws Exception {
		signIn();
		// No books passes an empty list.
		PaymentActivity pay = pay();
		pay.findViewById(R.id.confirm_pay).performClick();
		Host.idle(100);
		assertEquals("There is no book to buy.", ShadowToast.getTextOfLatestToast());

		ConnectivityManager network = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		pay.findViewById(R.id.confirm_pay).performClick();
		// The left button opens the wireless settings screen; the right one below only closes the
		// dialog.
		press("The network is not available. Retry?", R.id.custom_dialog_left);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(pay).getNextStartedActivity().getAction());
		pay.findViewById(R.id.confirm_pay).performClick();
		press("The network is not available. Retry?", R.id.custom_dialog_right);
		assertFalse(showing("The network is not available."));
		assertNull(shadowOf(pay).getNextStartedActivity());
	}

	@Test
	public void channelsAnswerUnpaidUntilATestSetsThemPaid() throws Exception {
		UserSession s = signIn();
		List<Book> page = page(s, 1);
		int[] modes = { 1, 4, 5 };
		// Each round pays a different priced book (page index i + 1) with payment grid entry i + 1
		// and the channel mode modes[i].
		for (int i = 0; i < modes.length; i++) {
			Book book = page.get(i + 1);
			PaymentActivity pay = pay(book);
			GridView ways = (GridView) pay.findViewById(R.id.payment_list_view);
			ways.performItemClick(ways.getChildAt(i + 1), i + 1, i + 1);
			pay.findViewById(R.id.confirm_pay).performClick();
			channel(pay, modes[i]);
			assertTrue(Host.await(() -> showing("Payment failed.")));
			press("Payment failed.", R.id.custom_dialog_left);
			assertFalse(showing("Payment failed."));
			assertFalse(owned(s).contains(book.name));

			pay.findViewById(R.id.confirm_pay).performClick();
			channel(pay, modes[i]);
			assertTrue(Host.await(() -> showing("Payment failed.")));
			// Only this mode answers paid, between the failed query and the retry; the finally
			// resets it so later rounds and tests see unpaid again.
			LeadServer.setChannelPaid(modes[i], true);
			try {
				// The right button retries the query, which now completes; the left one only
				// closed the dialog on the first attempt.
				press("Payment failed.", R.id.custom_dialog_right);
				channel(pay, modes[i]);
				assertTrue(Host.await(() -> showing("Payment completed.")));
			} finally {
				LeadServer.setChannelPaid(modes[i], false);
			}
			press("Payment completed.", R.id.custom_dialog_left);
			assertTrue(pay.isFinishing());
			assertTrue(owned(s).contains(book.name));
		}
	}

	/** UnionPay and Yeepay open their own screen: it answers (the Yeepay page is left with back). */
	static void channel(PaymentActivity pay, int mode) throws Exception {
		// Mode 1 answers without leaving the payment screen, so no result has to be handed back.
		if (mode != 1) {
			assertTrue(Host.await(() -> shadowOf(pay).peekNextStartedActivity() != null));
			Activity channel = Host.next(pay);
			// A channel screen that has not finished by itself is backed out of, and Host.result
			// passes its result to the payment screen.
			if (!channel.isFinishing()) {
				channel.onBackPressed();
			}
			Host.result(channel, pay);
		}
	}
}
