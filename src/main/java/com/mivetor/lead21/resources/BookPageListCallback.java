/*
 * Handles the reply to a page-list request on the client's thread. It posts the show or empty
 * runnable to the screen's handler and stores the page and each book's record in the database. It
 * then posts the runnable that reloads the page from the store. A failure posts the failure
 * runnable instead.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.hd.db.AccountDatabase;

import java.util.Collections;
import java.util.List;

import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class BookPageListCallback extends TwitterAdapter {

    final UserBookBrowseActivity activity;

    BookPageListCallback(UserBookBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void getPageList(List<Book> data) {
        // Success clears refreshing and failure sets it.
        activity.refreshing = false;
        // An empty result keeps the loading view shown; any data hides it.
        if (data == null || data.size() == 0) {
            activity.handler.post(new EmptyPageRunnable(this));
        } else {
            activity.handler.post(new ShowPageRunnable(this));
        }
        // The page is saved under grade and unit before LoadPageSuccessRunnable resets the
        // loader to read it back.
        AccountDatabase.getInstance(activity
                .getApplicationContext())
                .savePageList(activity.grade,
                        activity.unit, data);
        // A null page is still passed to savePageList, but the loop below runs over nothing.
        for (Book book : data == null ? Collections.<Book>emptyList() : data) {
            // getBookRecord works out the record's state from the folder on disk, the price and
            // ownership before the record is stored.
            BookRecord record = LeadApplication.getInstance().getBookRecord(book.bookId);
            AccountDatabase.getInstance(activity
                    .getApplicationContext()).saveBookRecord(record);
        }
        // Posted after the database writes so the reload sees the saved page and book records.
        activity.handler.post(new LoadPageSuccessRunnable(this));
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        activity.refreshing = true;
        // The base handler runs before the failure runnable is posted.
        super.onException(e, method);
        activity.handler.post(new LoadPageFailureRunnable(this));
    }

}
