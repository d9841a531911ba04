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
 * a LoadBooksTask.
 */
class BuyBookListAdapter extends TwitterAdapter {
	private final UserBookBrowseActivity activity;
	
	BuyBookListAdapter(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void getBuyBookList(List<Book> buyBooks) {
        activity.dismissLoading();
        // A null or empty list leaves boughtBooks, allBooks and the cursor untouched.
        if (buyBooks != null && buyBooks.size() > 0) {
            activity.boughtBooks.clear();
            activity.allBooks.clear();
            
            AccountDatabase.getInstance(activity).insertBooks(buyBooks);
            
            // Books are inserted, then updated with -1 for both leading arguments, then read back,
            // so boughtBooks reflects the database.
            AccountDatabase.getInstance(activity.getApplicationContext()).updateBooks(-1,
                    -1, buyBooks);
            
            activity.boughtBooks = AccountDatabase.getInstance(activity).getBooks();
            activity.bookMap = LeadApplication.getInstance().getBookMap();
            // Owned books are removed from the application's book map so they are not listed twice
            // when boughtBooks is appended below.
            if (activity.boughtBooks != null && activity.bookMap.size() > 0) {
                for (Book b : activity.boughtBooks) {
                    if (activity.bookMap.containsKey(b.bookId)) {
                        activity.bookMap.remove(b.bookId);
                    }
                }
            }
            
            for (Book b : activity.bookMap.values()) {
                // Map entries that are null or have id 0 are left out.
                if (b != null && b.id != 0L) {
                    activity.allBooks.add(b);
                }
            }

            activity.allBooks.addAll(activity.boughtBooks);
            // allBooks is replaced by sortBooks's result before the cursor is built from it.
            activity.allBooks = activity.sortBooks(activity.allBooks);
            MatrixCursor cursor = activity.createBookCursor(activity.allBooks);
            activity.updateCursor(cursor);
        }

        UserBookBrowseActivity.LoadBooksTask task =
                activity.new LoadBooksTask();
        task.execute();
    }

    @Override
    public void onException(TwitterException te, TwitterMethod method) {
        activity.dismissLoading();
        UserBookBrowseActivity.LoadBooksTask task =
                activity.new LoadBooksTask();
        task.execute();
    }
}
