package com.mivetor.lead21.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.NetworkUtils;

import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's purchase tab: the bought books, first as stored in the buy_history table, then as
 * the server lists them.
 */
public class BuyFragment extends Fragment {

	/**
	 * Told when a list of books has been loaded.
	 */
	public interface BookListCallback {
		void onBooksLoaded(List<Book> books);
	}

	private UserSession userSession;
	private final AsyncLead asyncLead;
	private final Handler handler = new Handler();
	private ArrayAdapter<String> adapter;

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
		this.userSession = userSession;
		this.asyncLead = asyncLead;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.profile_list);
		listView.setEmptyView(view.findViewById(R.id.profile_empty));
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// A tab built while signed out takes the session that exists when its view is rebuilt.
		if (userSession == null) {
			userSession = LeadApplication.getInstance().getUserSession();
		}
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId)) {
			final AccountDatabase database = AccountDatabase.getInstance(getActivity());
			showBooks(database.queryBuyHistory());
			if (NetworkUtils.isConnected(getActivity())) {
				asyncLead.getBuyBookList(userSession.sessionId, 0L, String.valueOf(20L), new TwitterAdapter() {

					@Override
					public void getBuyBookList(List<Book> books) {
						database.saveBuyHistory(books);
						listCallback.onBooksLoaded(books);
					}
				});
			}
		}
		return view;
	}

	private void showBooks(List<Book> books) {
		adapter.clear();
		if (books != null && getActivity() != null) {
			for (Book book : books) {
				adapter.add(getString(R.string.profile_buy_item, book.name, String.valueOf(book.priceF)));
			}
		}
	}
}
