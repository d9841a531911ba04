/*
 * Sorts the server's book states for the cart: books that cannot be bought go to unavailableBooks,
 * and the buyable ones replace cartBooks, keeping each stored id. Message 3 carries RESULT;
 * onException adds the status code as ERROR_CODE.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import java.util.List;

import twitter4j.Book;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class BookStateCallback extends TwitterAdapter {

    final ShoppingCartActivity activity;

    BookStateCallback(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void getBookState(List<Book> books) {
        Message message = activity.handler.obtainMessage(3);
        message.getData().putBoolean("RESULT", false);
        // A null or empty list leaves both lists untouched and sends RESULT false.
        if (books != null && books.size() > 0) {
            activity.unavailableBooks.clear();
            message.getData().putBoolean("RESULT", true);
            for (int i = 0; i < books.size(); i++) {
                Book book = books.get(i);
                if (!book.canBuy) {
                    activity.unavailableBooks.add(book);
                    // Removing at i shifts later books left, so i-- rechecks the same slot:
                    // removing b from [a,b,c] re-reads c at index 1.
                    books.remove(i);
                    i--;
                }
            }
            // If every book could not be bought, cartBooks keeps its old contents.
            if (books.size() > 0) {
                for (Book book : books) {
                    for (int i = 0; i < activity.cartBooks.size(); i++) {
                        Book storedBook = activity.cartBooks.get(i);
                        if (storedBook.bookId.equals(book.bookId)) {
                            // Matched by bookId, the stored id is copied onto the server's book
                            // before cartBooks is replaced by the server list.
                            book.id = storedBook.id;
                            activity.cartBooks.remove(i);
                            i--;
                        }
                    }
                }
                activity.cartBooks.clear();
                activity.cartBooks.addAll(books);
            }
        }
        message.sendToTarget();
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        Message message = activity.handler.obtainMessage(3);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }

}
