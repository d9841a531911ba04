/*
 * Keeps the local record of purchases in step with the server. syncAll asks for the whole bought
 * list, and syncBooks asks for the state of chosen books and keeps those that can no longer be
 * bought; both hand the reply to store. store writes the books to AccountDatabase and then removes
 * the same ids from the cart. Each entry point reads the session id first and sends nothing
 * without one.
 */
package com.mivetor.lead21.sync;

import android.text.TextUtils;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * Brings the stored books and cart in line with the orders on the server: bought books are stored
 * and leave the cart. Signed out, nothing is synced.
 */
public class OrderSync {
	/**
	 * Passed as the list size in the one request syncAll makes. There is no paging loop, so that
	 * single reply is all that gets stored.
	 */
	private static final String BUY_LIST_COUNT = "1000";

	/** Syncs every bought book. */
	public static void syncAll() {
		// A null result means signed out, and then no request is made at all.
		String sessionId = sessionId();
		if (sessionId != null) {
			LeadApplication.getInstance().getAsyncLead().getBuyBookList(sessionId, 0L, BUY_LIST_COUNT,
					new TwitterAdapter() {
						@Override
						public void getBuyBookList(List<Book> books) {
							store(books);
						}
					});
		}
	}

	/** Syncs these books (by book id): the ones bought by now are stored and leave the cart. */
	public static void syncBooks(List<String> bookIds) {
		String sessionId = sessionId();
		// A null or empty id list sends nothing, so the server is never asked about an empty id
		// string.
		if (sessionId != null && bookIds != null && !bookIds.isEmpty()) {
			// The ids are joined with commas, e.g. ["B1", "B2"] is sent as "B1,B2".
			LeadApplication.getInstance().getAsyncLead().getBookState(sessionId, TextUtils.join(",", bookIds),
					new TwitterAdapter() {
						@Override
						public void getBookState(List<Book> books) {
							List<Book> bought = new ArrayList<Book>();
							for (Book book : books) {
								// A book that can no longer be bought counts as bought. Null
								// entries in the reply are skipped.
								if (book != null && !book.canBuy) {
									bought.add(book);
								}
							}
							store(bought);
						}
					});
		}
	}

	private static String sessionId() {
		UserSession session = LeadApplication.getInstance().getUserSession();
		// Both a missing session and an empty session id collapse to null, so callers need only
		// one check.
		return session == null || TextUtils.isEmpty(session.sessionId) ? null : session.sessionId;
	}

	private static void store(List<Book> books) {
		// Returns before the database is opened, so an empty reply or an empty filter result
		// touches nothing.
		if (books == null || books.isEmpty()) {
			return;
		}
		AccountDatabase database = AccountDatabase.getInstance(LeadApplication.getInstance());
		// The books are stored before their cart rows are deleted.
		database.updateBooks(books);
		List<String> bookIds = new ArrayList<String>();
		for (Book book : books) {
			// Nulls are left out so that no null id reaches deleteCartBooks.
			if (book != null) {
				bookIds.add(book.bookId);
			}
		}
		database.deleteCartBooks(bookIds);
	}
}
