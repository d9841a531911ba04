/*
 * After the error dialog is confirmed, drops every book whose id appears in the comma-separated
 * errorMessage. It then either removes those ids from the cart and recomputes the amount, or, with
 * no books left, refreshes, clears the cart and closes.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;
import android.view.View;

import com.mivetor.lead21.helper.AccountHelper;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Book;

class PaymentBookConfirmListener implements View.OnClickListener {
	final PaymentActivity paymentActivity;

	PaymentBookConfirmListener(final PaymentActivity paymentActivity) {
		this.paymentActivity = paymentActivity;
	}

	@Override
	public void onClick(View v) {
		paymentActivity.errorDialog.dismiss();
		// An empty or null message only closes the dialog.
		if (!TextUtils.isEmpty(paymentActivity.errorMessage)) {
			String[] errorStrings = paymentActivity.errorMessage.split(",");
			List<String> expireId = new ArrayList<String>();
			for (String expire : errorStrings) {
				for (int i = 0; i < paymentActivity.books.size(); i++) {
					Book book = paymentActivity.books.get(i);
					if (expire.equals(book.bookId)) {
						expireId.add(book.bookId);
						paymentActivity.books.remove(book);
						// Stepping i back after the removal stops the next book, which has shifted
						// into slot i, from being skipped; with errorMessage "a,b" and books a and
						// b, both are removed.
						i--;
					}
				}
			}
			if (paymentActivity.books.size() > 0) {
				AccountHelper.deleteFromCart(expireId);
				paymentActivity.showPayAmount();
			} else {
				paymentActivity.new RefreshBooksTask().execute();
				AccountHelper.clearCart();
				paymentActivity.finish();
			}
		}
	}

}
