/*
 * Handles the purchased-book list on the client's thread. It refreshes the application's
 * owned-book list and the stored books, then merges the application's book map with the stored
 * books into one sorted list. That list becomes the grid cursor. Either outcome then runs
 * DownloadStateTask.
 */
package com.mivetor.lead21.resources;

import android.database.MatrixCursor;

import java.util.List;

import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

import com.mivetor.lead21.hd.db.AccountDatabase;

/**
 * Handles the purchased-book list reply. Both the success path and the error path end by starting
 * a DownloadStateTask.
 */
class BuyBookListCallback extends TwitterAdapter {
	private final UserBookBrowseActivity activity;
	
	BuyBookListCallback(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void getBuyBookList(List<Book> buyBooks) {
        // The loading view is hidden even when the list is empty.
        hideLoading();
        // A null or empty list leaves localBooks, bookList and the cursor untouched.
        if (buyBooks != null && buyBooks.size() > 0) {
            // The application's own books tell bought cells from those for sale.
            synchronized (LeadApplication.getInstance()) {
                LeadApplication.getInstance().getOwnBooks().clear();
                LeadApplication.getInstance().getOwnBooks().addAll(buyBooks);
            }
            activity.localBooks.clear();
            activity.bookList.clear();
            
            // The bought books are inserted before they are updated and read back, so updateBooks
            // finds rows for them.
            AccountDatabase.getInstance(activity).insertBooks(buyBooks);
            
            // Books are inserted, then updated with -1 for both leading arguments, then read back,
            // so localBooks reflects the database.
            AccountDatabase.getInstance(activity.getApplicationContext()).updateBooks(-1,
                    -1, buyBooks);
            
            activity.localBooks = AccountDatabase.getInstance(activity).queryBooks();
            // This is the application's own map, not a copy, so the removals below also drop these
            // books from LeadApplication.getBookMap for every later caller.
            activity.bookMap = LeadApplication.getInstance().getBookMap();
            // Owned books are removed from the application's book map so they are not listed twice
            // when localBooks is appended below.
            if (activity.localBooks != null && activity.bookMap.size() > 0) {
                for (Book b : activity.localBooks) {
                    if (activity.bookMap.containsKey(b.bookId)) {
                        activity.bookMap.remove(b.bookId);
                    }
                }
            }
            
            for (Book b : activity.bookMap.values()) {
                // Map entries that are null or have id 0 are left out.
                if (b != null && b.id != 0L) {
                    activity.bookList.add(b);
                }
            }

            activity.bookList.addAll(activity.localBooks);
            // bookList is replaced by sortBooks's result before the cursor is built from it.
            activity.bookList = activity.sortBooks(activity.bookList);
            MatrixCursor cursor = activity.buildCursor(activity.bookList);
            // The cursor swap is posted, because this reply runs on the client's thread.
            activity.postSwapCursor(cursor);
        }

        // Runs after the list and the cursor are updated, and also runs when the list was empty.
        activity.new DownloadStateTask().execute();
    }

    @Override
    public void onException(TwitterException te, TwitterMethod method) {
        hideLoading();
        // A failed request still runs DownloadStateTask, on the current stored data.
        activity.new DownloadStateTask().execute();
    }

    // Replies come on the client's thread; the loading view is hidden on the main thread.
    private void hideLoading() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();
            }
        });
    }
}
