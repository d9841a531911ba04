/*
 * Handles the checkout click after dismissing the dialog: an empty cart runs a CartSyncTask, syncs
 * all orders and closes the activity; otherwise it syncs the unavailable books by id and proceeds
 * to checkout.
 */
package com.mivetor.lead21.resources;

import android.view.View;

import com.mivetor.lead21.resources.ShoppingCartActivity.CartSyncTask;
import com.mivetor.lead21.sync.OrderSync;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Book;

class ShoppingCartCheckoutListener implements View.OnClickListener {

    final ShoppingCartActivity activity;

    ShoppingCartCheckoutListener(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.checkoutDialog.dismiss();
        if (activity.cartBooks.size() <= 0) {
            CartSyncTask syncTask = activity.new CartSyncTask();
            syncTask.execute();
            OrderSync.syncAll();
            activity.finish();
        } else {
            // Only the ids of unavailableBooks go to syncBooks, not those of cartBooks.
            List<String> bookIds = new ArrayList<String>();
            for (Book book : activity.unavailableBooks) {
                bookIds.add(book.bookId);
            }
            OrderSync.syncBooks(bookIds);
            activity.checkout();
        }
    }

}
