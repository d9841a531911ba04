/*
 * Drives a golden-coin recharge from the profile's coin area through the amount grid and the
 * payment screen, and checks the balance the server holds alongside the balance each screen shows.
 * The screens are started and handed results through Host, and the server's replies are awaited
 * with Host.ask. LeadServer.setChannelPaid decides whether a payment on channel 1 succeeds; every
 * test that turns it on turns it off again in a finally block, so later payments fail unless they
 * also turn it on. The static helpers find dialogs by their text, press their buttons, and let
 * pending replies finish.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.resources.PaymentActivity;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.ReChargeActivity;
import com.mivetor.lead21.view.RechargeItemView;

import twitter4j.LeadServer;
import twitter4j.UserSession;
import twitter4j.Wealth;

/** Golden recharge from the profile's coin area. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * Asks the server rather than the local database, so the value is what the server has
	 * credited; it takes the wealth_count of the first wealth returned.
	 */
	static double balance(UserSession s) {
		return ((List<Wealth>) Host.ask(r -> Host.lead().getWealthList(s.sessionId, 0, 1, "1000", r))).get(0).wealth_count;
	}

	/** Waits until every request sent so far has been answered and its answer handled. */
	static void settle() {
		// One more round trip through Host.ask, then 100 ms of idling so the handlers of earlier
		// replies can run.
		Host.ask(r -> Host.lead().getPageList(0, 1, "", r));
		Host.idle(100);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The dialog up that shows this text, or null. */
	static Dialog dialog(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog down, so the latest showing dialog with this text is the
		// one returned; dismissed dialogs are skipped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && Host.texts(shown.get(i)).contains(text)) {
				return shown.get(i);
			}
		}
		return null;
	}

	static boolean showing(String text) {
		return dialog(text) != null;
	}

	/** Presses a button of the dialog that shows this text. */
	static void press(String text, int button) {
		// When no showing dialog has the text, dialog() returns null and this throws a
		// NullPointerException.
		dialog(text).findViewById(button).performClick();
		Host.idle(100);
	}

	/** Recharges on the screen's chosen amount through Alipay, set paid for it; leaves the success dialog up. */
	static PaymentActivity paidRecharge(Activity recharge) throws Exception {
		recharge.findViewById(R.id.recharge).performClick();
		PaymentActivity pay = Host.next(recharge);
		// The try/finally turns paid payments off again even when the wait fails.
		LeadServer.setChannelPaid(1, true);
		try {
			pay.findViewById(R.id.confirm_pay).performClick();
			assertTrue(Host.await(() -> showing("Payment completed.")));
		} finally {
			LeadServer.setChannelPaid(1, false);
		}
		return pay;
	}

	@Test
	public void rechargeFromTheCoinArea() throws Exception {
		UserSession s = Host.signIn();
		// The profile and the recharge screen both start from a balance of 50.
		Host.giveGolden(s, 50);
		Activity profile = Host.start(new Intent(Host.context(), ProfileTabActivity.class));
		assertTrue(Host.await(() -> "50".equals(text(profile, R.id.coin_view))));
		profile.findViewById(R.id.coin_container).performClick();
		ReChargeActivity recharge = Host.next(profile);
		// the balance the profile stored
		assertTrue(Host.await(() -> "50".equals(text(recharge, R.id.jinbi_count))));
		GridView amounts = (GridView) recharge.findViewById(R.id.recharge_grid);
		// The grid holds six amounts, with the first, 10 yuan, chosen at the start; clicking
		// position 2 chooses 50 yuan and selects only that item.
		assertEquals(6, amounts.getChildCount());
		assertEquals("10 yuan", text(recharge, R.id.input_value));
		amounts.performItemClick(amounts.getChildAt(2), 2, 2);
		Host.idle(100);
		assertEquals("50 yuan", text(recharge, R.id.input_value));
		for (int i = 0; i < 6; i++) {
			assertEquals(i == 2, ((RechargeItemView) amounts.getChildAt(i)).getItem().selected);
		}

		recharge.findViewById(R.id.recharge).performClick();
		PaymentActivity pay = Host.next(recharge);
		String screen = Host.texts(pay);
		assertTrue(screen, screen.contains("Recharge golden coins") && screen.contains("Amount: ¥50.00"));
		// The check is case sensitive: the title "Recharge golden coins" is present, and no
		// separate "Golden coins" line is shown.
		assertFalse(screen, screen.contains("Golden coins"));
		// unpaid: the failure dialog, no golden
		pay.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Host.await(() -> showing("Payment failed.")));
		// The unpaid attempt leaves the server balance at 50.
		assertEquals(50, balance(s), 0);
		press("Payment failed.", R.id.custom_dialog_left);
		assertFalse(showing("Payment failed."));
		// Dismissing the failure dialog keeps the payment screen open for another try.
		assertFalse(pay.isFinishing());

		LeadServer.setChannelPaid(1, true);
		try {
			pay.findViewById(R.id.confirm_pay).performClick();
			assertTrue(Host.await(() -> showing("Payment completed.")));
		} finally {
			LeadServer.setChannelPaid(1, false);
		}
		press("Payment completed.", R.id.custom_dialog_left);
		// The success dialog's left button finishes the payment screen, and its result goes back
		// to the recharge screen.
		assertTrue(pay.isFinishing());
		Host.result(pay, recharge);
		// 50 + 50 = 100: the recharge screen shows the new balance and a "+50" line above it.
		assertTrue(Host.await(() -> "100".equals(text(recharge, R.id.jinbi_count))
				&& Host.texts(recharge).contains("+50\n100")));
		assertTrue(showing("You now have 100 golden coins."));
		press("You now have 100 golden coins.", R.id.custom_dialog_right);
		assertFalse(showing("You now have 100 golden coins."));

		recharge.onBackPressed();
		// Going back hands the recharge screen's result to the profile, which then shows 100 at
		// once.
		Host.result(recharge, profile);
		assertEquals("100", text(profile, R.id.coin_view));
	}

	@Test
	public void eachAmountTitleSetsItsAmount() throws Exception {
		Host.signIn();
		ReChargeActivity recharge = Host.start(new Intent(Host.context(), ReChargeActivity.class));
		GridView amounts = (GridView) recharge.findViewById(R.id.recharge_grid);
		// The grid's amounts, in their order on screen.
		int[] yuan = { 10, 20, 50, 100, 200, 500 };
		for (int i = 0; i < yuan.length; i++) {
			amounts.performItemClick(amounts.getChildAt(i), i, i);
			recharge.findViewById(R.id.recharge).performClick();
			// Each pass opens a new payment screen from the same recharge screen and checks that
			// it shows the chosen amount.
			Activity pay = Host.next(recharge);
			assertTrue(Host.texts(pay).contains("Amount: ¥" + yuan[i] + ".00"));
		}
	}

	@Test
	public void aSessionReplacedElsewhereShowsNoToast() throws Exception {
		String account = "u" + System.nanoTime();
		Host.signIn(account);
		ReChargeActivity recharge = Host.start(new Intent(Host.context(), ReChargeActivity.class));
		PaymentActivity pay = paidRecharge(recharge);
		// the same account signs in on another device: this session's next call fails with 20119
		Host.ask(r -> Host.lead().login(account, "pw", r));
		press("Payment completed.", R.id.custom_dialog_left);
		Host.result(pay, recharge);
		settle();
		// After the replaced session's calls are answered, no toast appears and the coin count
		// reads 0.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("0", text(recharge, R.id.jinbi_count));
	}
}
