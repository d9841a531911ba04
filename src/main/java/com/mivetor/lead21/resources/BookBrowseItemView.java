/*
 * Decides what a tap on a book cell does from two flags set by the grid: the sign-in state and the
 * bound record's state. Signed-out taps that need an account lead to the login screen. The other
 * taps become Callback calls, or open the reader for a downloaded book through LeadApplication.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A cell of the book grid (root of book_grid_item). The grid binds its views and its state; the
 * cell turns taps on the cover, the cart mark (pick_book) and the buy button (ic_to_buy) into
 * the grid's Callback, or opens the reader for a downloaded book.
 */
public class BookBrowseItemView extends RelativeLayout implements View.OnClickListener {

	/** What the grid does for a tap on a cell. */
	public interface Callback {
		void onAddToCart(long id);

		void onBuyNow(long id);

		void onDownload(BookRecord record);
	}

	/** Whether a user is signed in; buying and locked books need one. */
	boolean loggedIn;

	/** State of the bound record, as BookRecord.state (4 = locked when there is no record). */
	int state = 4;

	/**
	 * Compared by identity in onClick, so it must be the very view the cell is registered on.
	 */
	ImageView pickView;

	ProgressView progressView;

	private Callback callback;

	private BookRecord record;

	private boolean free;

	public BookBrowseItemView(Context context) {
		super(context);
	}

	public BookBrowseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookBrowseItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setBookData(BookRecord record) {
		this.record = record;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	/** Book.id of the bound record, 0 without one. */
	public long getBookId() {
		return (record == null || record.bookInfo == null) ? 0L : record.bookInfo.id;
	}

	@Override
	public void onClick(View v) {
		boolean cart = v == pickView;
		// The buy button is recognised by its id, not by a field.
		boolean buy = v.getId() == R.id.ic_to_buy;
		// This check runs before the callback check, so a signed-out user reaches login even when
		// no callback is set.
		if (!loggedIn && (cart || buy || state == 4)) {
			getContext().startActivity(new Intent(getContext(), LoginActivity.class));
			return;
		}
		if (callback == null) {
			return;
		}
		if (cart) {
			callback.onAddToCart(getBookId());
		} else if (buy) {
			callback.onBuyNow(getBookId());
		} else if (record == null) {
			return;
		} else if (state == 1) {
			LeadApplication.getInstance().openBookReader((Activity) getContext(), record);
		} else if (state == 0 || state == 2 || (state == 3 && free)) {
			// a tap on a book whose download runs pauses or resumes it
			callback.onDownload(record);
		}
	}
}
