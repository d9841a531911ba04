/*
 * Builds the cart screen from the books in the launching intent, then asks the server for their
 * state, the user's coupons and the cart activity's ticket; the replies reach CartHandler as
 * messages 1 to 3 on the main thread. Every change to the ticked coupons or the book list goes
 * through showTotal, which recomputes the amount with computeMoney and writes it to both footers.
 * Checkout asks for confirmation in a dialog, then starts PaymentActivity with copies of the
 * books, the ticked coupons, their ids and the same computed amount.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Book;
import twitter4j.Coupon;
import twitter4j.UserSession;

/**
 * The cart: the books passed under "RESULT" with their total, the usable coupons to choose, and
 * the checkout that hands both to PaymentActivity. The server's book state drops the books that
 * cannot be bought any more; the cart activity's ticket adds its coupons.
 */
public class ShoppingCartActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Backs bookAdapter directly, so changes to it appear once the adapter is notified; it is also
	 * what CartSyncTask stores and what checkout sends.
	 */
	ArrayList<Book> cartBooks = new ArrayList<Book>();
	/**
	 * Any entries still here after a successful book-state reply are named in a dialog.
	 */
	List<Book> unavailableBooks = new ArrayList<Book>();
	/**
	 * One checkbox is built per entry in showCoupons; sortCoupons appends to it.
	 */
	List<Coupon> couponList = new ArrayList<Coupon>();
	AccountDatabase couponStore;
	CartHandler handler;
	Dialog cartDialog;
	Dialog checkoutDialog;
	View footerView;

	private UserSession session;
	private ArrayAdapter<Book> bookAdapter;
	private LinearLayout couponContainer;
	private TextView totalView;
	private TextView footerTotalView;
	/**
	 * Coupons whose checkbox is ticked, in ticking order; computeMoney and checkout read it.
	 */
	private final ArrayList<Coupon> chosenCoupons = new ArrayList<Coupon>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		setActionBarTitle(R.string.shopping_cart_title);
		handler = new CartHandler();
		couponStore = database;
		session = LeadApplication.getInstance().getUserSession();
		// The cart arrives as a serialized ArrayList; without the extra the cart stays empty and
		// checkout shows the empty-cart message.
		ArrayList<Book> books = (ArrayList<Book>) getIntent().getSerializableExtra(KEY_RESULT);
		if (books != null) {
			cartBooks.addAll(books);
		}

		ListView listView = (ListView) findViewById(R.id.cart_list);
		View listFooter = getLayoutInflater().inflate(R.layout.shopping_cart_footer, listView, false);
		couponContainer = (LinearLayout) listFooter.findViewById(R.id.coupon_container);
		totalView = (TextView) listFooter.findViewById(R.id.cart_total);
		listFooter.findViewById(R.id.cart_checkout).setOnClickListener(this);
		// The list footer is not selectable and holds the coupon boxes, the total and a checkout
		// button.
		listView.addFooterView(listFooter, null, false);
		footerView = findViewById(R.id.cart_footer_bar);
		footerTotalView = (TextView) findViewById(R.id.cart_footer_total);
		findViewById(R.id.cart_footer_checkout).setOnClickListener(this);

		// getView puts the name in text1 and the price in text2 through price_title, e.g. priceF
		// 12.5 shown as 12.50.
		bookAdapter = new ArrayAdapter<Book>(this, android.R.layout.simple_list_item_2, android.R.id.text1, cartBooks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Book book = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(book.name);
				((TextView) view.findViewById(android.R.id.text2)).setText(getString(R.string.price_title,
						formatMoney(book.priceF)));
				return view;
			}
		};
		listView.setAdapter(bookAdapter);
		listView.setOnScrollListener(new ShoppingCartScrollListener(this));
		// Shows the sum of the passed books before any server reply arrives.
		showTotal();

		// Without a session or network no request is made, and the cart shows only the local
		// total.
		if (session != null && NetworkUtils.isNetworkAvailable(this)) {
			if (cartBooks.size() > 0) {
				List<String> bookIds = new ArrayList<String>();
				for (Book book : cartBooks) {
					bookIds.add(book.bookId);
				}
				// Book ids go to the server as one comma list, e.g. two books give "a1,b2".
				asyncLead.getBookState(session.sessionId, TextUtils.join(",", bookIds), new BookStateCallback(this));
			}
			loadCoupons();
			// The activity list is loaded on demand; the ticket is requested only when exactly
			// three activities exist, using the third.
			if (ActivityStore.activities.size() <= 0) {
				ActivityStore.load(this);
			}
			if (ActivityStore.activities.size() == 3) {
				asyncLead.activityGetTicket(session.sessionId, ActivityStore.activities.get(2).id,
						new ShoppingCartTicketCallback(this));
			}
		}
	}

	private void loadCoupons() {
		if (session != null && NetworkUtils.isNetworkAvailable(this)) {
			asyncLead.getCouponList(session.sessionId, new CouponListCallback(this));
		}
	}

	/** Discount coupons (3100) best first, then cash coupons (3200) largest first, then the rest. */
	void sortCoupons(List<Coupon> coupons) {
		List<Coupon> discounts = new ArrayList<Coupon>();
		List<Coupon> cash = new ArrayList<Coupon>();
		List<Coupon> others = new ArrayList<Coupon>();
		for (Coupon coupon : coupons) {
			if (coupon.cardType == 3100) {
				discounts.add(coupon);
			} else if (coupon.cardType == 3200) {
				cash.add(coupon);
			} else {
				others.add(coupon);
			}
		}
		Collections.sort(discounts, new CouponPreferentialComparator(this));
		Collections.sort(cash, new CouponMoneyComparator(this));
		// Groups are appended in this order to whatever couponList already holds; coupons of other
		// types keep their server order.
		couponList.addAll(discounts);
		couponList.addAll(cash);
		couponList.addAll(others);
	}

	private void showCoupons() {
		// The new checkboxes start unticked, so earlier choices are dropped to keep the total in
		// step with the boxes.
		chosenCoupons.clear();
		couponContainer.removeAllViews();
		for (Coupon coupon : couponList) {
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(coupon.name);
			checkBox.setTextColor(getResources().getColor(R.color.text_dark));
			// The tag carries the coupon back to onCheckedChanged.
			checkBox.setTag(coupon);
			checkBox.setOnCheckedChangeListener(this);
			couponContainer.addView(checkBox);
		}
		showTotal();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		Coupon coupon = (Coupon) button.getTag();
		if (checked) {
			chosenCoupons.add(coupon);
		} else {
			// remove takes out the first equal entry, matching the single add made when the box
			// was ticked.
			chosenCoupons.remove(coupon);
		}
		showTotal();
	}

	/** The amount to pay, by PaymentActivity's rules: the last discount coupon, then the cash coupons. */
	private float computeMoney() {
		float money = 0;
		float cash = 0;
		float discount = 0;
		for (Coupon coupon : chosenCoupons) {
			if (coupon.cardType == 3100) {
				// Each discount coupon overwrites the factor, e.g. preferential 85 gives 0.85;
				// with several ticked, only the last one counts.
				discount = (float) (Math.round(coupon.preferential) / 100.0);
			} else if (coupon.cardType == 3200) {
				cash += coupon.money;
			}
		}
		for (Book book : cartBooks) {
			// Books with isChecked set are left out of the sum.
			if (!book.isChecked) {
				money += book.priceF;
			}
		}
		// A zero factor means no discount coupon was ticked, so the sum stays whole.
		if (discount > 0) {
			money *= discount;
		}
		// Worked example: books of 10 and 20 give 30, factor 0.85 gives 25.5, cash of 5 gives
		// 20.5; a result below zero is shown and paid as 0.
		money -= cash;
		return money < 0 ? 0 : money;
	}

	private String formatMoney(float money) {
		// Always two decimals, e.g. 20.5 becomes 20.50.
		return new DecimalFormat("0.00").format(money);
	}

	private void showTotal() {
		String total = getString(R.string.pay_money_title, formatMoney(computeMoney()));
		totalView.setText(total);
		// Both footers get the same text; setFooterVisible decides whether the bar is shown.
		footerTotalView.setText(total);
	}

	void setFooterVisible(boolean visible) {
		// GONE takes the bar out of the layout rather than only hiding it.
		footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cart_checkout:
		case R.id.cart_footer_checkout:
			// An empty cart still opens the dialog, with the empty message instead of the amount
			// and book count.
			String message = cartBooks.size() <= 0 ? getString(R.string.cart_empty_msg) : getString(
					R.string.cart_checkout_msg, formatMoney(computeMoney()), cartBooks.size());
			checkoutDialog = new CustomDialog(this, true, "", "", getString(R.string.cart_checkout), message,
					new ShoppingCartCheckoutListener(this), null, true);
			checkoutDialog.show();
			break;
		}
		// Every click, checkout or not, is also passed on to BaseActivity.
		super.onClick(v);
	}

	final void checkout() {
		List<String> couponIds = new ArrayList<String>();
		for (Coupon coupon : chosenCoupons) {
			couponIds.add(coupon.couponId);
		}
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(PaymentActivity.buyBookKey, true);
		// Copies are sent, so the extras are ArrayLists separate from this activity's lists.
		intent.putExtra(KEY_RESULT, new ArrayList<Book>(cartBooks));
		intent.putExtra(PaymentActivity.couponKey, new ArrayList<Coupon>(chosenCoupons));
		// Null when no coupon is ticked, otherwise the ids joined by commas.
		intent.putExtra(PaymentActivity.couponIdKey, couponIds.isEmpty() ? null : TextUtils.join(",", couponIds));
		// The amount passed on is recomputed the same way as the one shown in the confirmation.
		intent.putExtra(PaymentActivity.realMoneyKey, computeMoney());
		startActivity(intent);
		// finish drops the cart from the back stack, so leaving payment does not return here.
		finish();
	}

	private void showUnavailableBooks() {
		List<String> names = new ArrayList<String>();
		for (Book book : unavailableBooks) {
			// Each name is wrapped in double angle brackets, and the names are joined with commas
			// into cart_unavailable_msg.
			names.add("\u300a" + book.name + "\u300b");
		}
		cartDialog = new CustomDialog(this, true, "", "", getString(R.string.pay_finished_dialog_title),
				getString(R.string.cart_unavailable_msg, TextUtils.join(", ", names)),
				new ShoppingCartDismissListener(this), null, true);
		cartDialog.show();
	}

	private void showError(Bundle data, String codeKey) {
		// No toast when the reply carries no code or the code is 20119.
		if (data.containsKey(codeKey) && data.getInt(codeKey) != 20119) {
			ErrorToast.show();
		}
	}

	/** Writes the cart as it stands to the stored cart. */
	class CartSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Deleting first makes the stored cart equal to cartBooks instead of adding to earlier
			// rows; the work runs on AsyncTask's background thread.
			database.deleteCartBooks();
			database.saveCartBooks(cartBooks);
			return null;
		}
	}

	/** 1: coupon list, 2: the cart activity's ticket, 3: book state. */
	class CartHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				if (data.getBoolean("COUPON_RESULT")) {
					showCoupons();
				} else {
					showError(data, "COUPON_ERROR_CODE");
				}
				break;
			case 2:
				// a granted ticket brings new coupons; a refused one (taken already) says nothing
				if (data.getBoolean(KEY_RESULT)) {
					loadCoupons();
				}
				break;
			case 3:
				if (data.getBoolean(KEY_RESULT)) {
					// The list and total are redrawn from cartBooks as they now stand, before any
					// unavailable books are named.
					bookAdapter.notifyDataSetChanged();
					showTotal();
					if (unavailableBooks.size() > 0) {
						showUnavailableBooks();
					}
				} else {
					showError(data, KEY_ERROR_CODE);
				}
				break;
			}
		}
	}
}
