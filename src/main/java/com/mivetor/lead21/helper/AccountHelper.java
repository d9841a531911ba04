/*
 * Both methods reach the stored cart through the AccountDatabase instance obtained with the
 * application object, so callers need no Context of their own.
 */
package com.mivetor.lead21.helper;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;

import java.util.List;

/**
 * Changes to the stored shopping cart made outside the screens that show it.
 */
public class AccountHelper {

	/** Drops these books (by book id) from the stored cart. */
	public static void deleteFromCart(List<String> bookIds) {
		AccountDatabase.getInstance(LeadApplication.getInstance()).deleteCartBooks(bookIds);
	}

	/**
	 * Uses the deleteCartBooks overload that takes no ids, while deleteFromCart passes its list
	 * through as given.
	 */
	public static void clearCart() {
		AccountDatabase.getInstance(LeadApplication.getInstance()).deleteCartBooks();
	}
}
