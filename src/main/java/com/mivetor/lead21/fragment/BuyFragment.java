/*
 * Shows the profile's bought books as lines built from each book's name and priceF, first from the
 * local buy history, then from the server's list when online. The server reply is saved to the
 * database on the callback's own thread. It is then handed to listCallback, which moves the redraw
 * onto the handler's thread.
 */
package com.mivetor.lead21.fragment;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.R;

import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's purchase tab: the bought books, first as stored in the buy_history table, then as
 * the server lists them.
 */
public class BuyFragment extends ProfileListFragment {

	/**
	 * Told when a list of books has been loaded.
	 */
	public interface BookListCallback {
		void onBooksLoaded(List<Book> books);
	}

	/** Shows each loaded list on the main thread. */
	private final BookListCallback listCallback = new BookListCallback() {

		@Override
		public void onBooksLoaded(final List<Book> books) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showBooks(books);
				}
			});
		}
	};

	public BuyFragment(UserSession userSession, AsyncLead asyncLead) {
		super(userSession, asyncLead);
	}

	@Override
	void load(final AccountDatabase database, boolean online) {
		showBooks(database.queryBuyHistory());
		if (online) {
			asyncLead.getBuyBookList(userSession.sessionId, 0L, String.valueOf(20L), new TwitterAdapter() {

				@Override
				public void getBuyBookList(List<Book> books) {
					// Saving replaces the whole buy_history table. A null reply leaves the table
					// as it was and empties the list on screen.
					database.saveBuyHistory(books);
					listCallback.onBooksLoaded(books);
				}
			});
		}
	}

	private void showBooks(List<Book> books) {
		adapter.clear();
		// getString needs an attached fragment, so when detached or given null the list is left
		// empty.
		if (books != null && getActivity() != null) {
			for (Book book : books) {
				// priceF prints through String.valueOf, so 12.0f shows as "12.0" and 9.9f as
				// "9.9".
				adapter.add(getString(R.string.profile_buy_item, book.name, String.valueOf(book.priceF)));
			}
		}
	}
}
