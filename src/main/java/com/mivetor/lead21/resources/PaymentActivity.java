/*
 * Runs the payment screen for one of two flows chosen by an intent flag: paying for a list of
 * books, optionally with coupons, or a recharge of a golden count. onCreate reads the extras,
 * builds the selectable pay methods and shows the amount. confirmPay then starts either an order
 * request (books) or a golden pay request (recharge) through asyncLead callbacks. Their results
 * come back as PaymentHandler messages that chain the next server call or open the chosen external
 * pay flow, whose outcome arrives in onActivityResult or AlipayTask and ends in a success or retry
 * dialog. payMode, order, realMoney, payState and couponId are shared across these steps; order is
 * never assigned in this class, so it must be set before payOrder, finishOrder or updatePayType
 * read it.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.mivetor.lead21.adapter.PaymentListAdapter;
import com.mivetor.lead21.pay.alipay.AlipayOrder;
import com.mivetor.lead21.pay.alipay.AlipayResult;
import com.mivetor.lead21.pay.alipay.AlipayXmlParser;
import com.mivetor.lead21.pay.unionpay.UnionPayData;
import com.mivetor.lead21.pay.unionpay.UnionPayLauncher;
import com.mivetor.lead21.pay.unionpay.UnionPayOrder;
import com.mivetor.lead21.pay.unionpay.UnionPayParser;
import com.mivetor.lead21.pay.unionpay.UnionPayRequest;
import com.mivetor.lead21.pay.yeepay.YeepayActivity;
import com.mivetor.lead21.pay.yeepay.YeepayOrder;
import com.mivetor.lead21.pay.yeepay.YeepayXmlParser;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.FileSizeFormatter;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Book;
import twitter4j.Coupon;
import twitter4j.Order;
import twitter4j.Payment;
import twitter4j.UserSession;

public class PaymentActivity extends BaseActivity {
    /**
     * Amount sent to orderPay and orderFinish; showPayAmount overwrites it with the computed book
     * total, so the realMoneyKey extra read in onCreate only lasts until that call.
     */
    private float realMoney;

	/**
	 * Indexed by the position in R.array.payment_array, so it needs at least as many entries as
	 * that array or initPaymentList throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] payIcons = new int[] { R.drawable.pay_gold_icon,
			R.drawable.pay_ali_icon, R.drawable.pay_uni_icon,
			R.drawable.pay_yee_icon };
	/**
	 * Pay mode values are compared against payMode throughout; modes 2 and 3 have no branch in
	 * confirmPay and fall to the unsupported dialog.
	 */
	static final int MODE_GOLDEN = 0;
	static final int MODE_ALIPAY = 1;
	@SuppressWarnings("unused")
	private static final int MODE_PAY_TYPE_2 = 2;
	@SuppressWarnings("unused")
	private static final int MODE_PAY_TYPE_3 = 3;
	static final int MODE_UNION_PAY = 4;
	static final int MODE_YEEPAY = 5;

	private UserSession session;
	private TextView productTextView;
	private TextView moneyTitleView;
	private GridView paymentList;

	/**
	 * Books from the "RESULT" extra; showPayAmount, createOrder, updatePayType and handleError all
	 * read this list.
	 */
	List<Book> books = new ArrayList<Book>();
	List<Payment> payments = new ArrayList<Payment>();
	/**
	 * Starts as MODE_GOLDEN; onCreate sets it to MODE_ALIPAY for a recharge so a golden purchase
	 * is never the default there.
	 */
	int payMode = MODE_GOLDEN;
	
	PaymentListAdapter paymentAdapter;
	PaymentHandler handler;
	Order order;

	private static final String TAG = PaymentActivity.class.getSimpleName();
	private static final int REQUEST_ALIPAY = 1001;
	private static final int REQUEST_YEEPAY = 1002;
	private String payTypeCode;

	Dialog finishDialog;
	Dialog retryDialog;
	Dialog networkErrorDialog;
	Dialog errorResDialog;
	Dialog errorDialog;
	Dialog unsupportedDialog;
	String errorMessage;
	/**
	 * Defaults to true, so an activity started without an intent behaves as a book purchase with
	 * payMode MODE_GOLDEN.
	 */
	boolean isBuyBook = true;

	public static final String buyBookKey = "IS_BUY_BOOK_KEY";
	public static final String goldenCountKey = "GOLDEN_COUNT_KEY";
	public static final String actualGoldenCountKey = "ACTUAL_GOLDEN_COUNT_KEY";
	public static final String realMoneyKey = "REAL_MONEY_KEY";
	public static final String couponIdKey = "COUPON_ID_KEY";
	public static final String couponKey = "COUPON_KEY";
    /**
     * goldenCount is only displayed as the price, while actualGoldenCount is what payGolden sends
     * to the server.
     */
    private int goldenCount = 0;
    private int actualGoldenCount;
    long payState;
	String couponId;
	/**
	 * Coupons from the couponKey extra; only their cardType, preferential and money feed the total
	 * in showPayAmount.
	 */
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		
		handler = new PaymentHandler();
		session = LeadApplication.getInstance().getUserSession();
		
		Intent intent = getIntent();
		if (intent != null){
		    isBuyBook = intent.getBooleanExtra(buyBookKey, true);
		    if (isBuyBook){
		        payMode = MODE_GOLDEN;
		        realMoney = intent.getFloatExtra(realMoneyKey, 0f);
		        // The unchecked casts assume the sender put ArrayLists of Coupon and Book; after
		        // copying, each extra list is cleared, leaving this activity's own lists as the
		        // only filled copies.
		        ArrayList<Coupon> couponExtra = (ArrayList<Coupon>) intent
                        .getSerializableExtra(couponKey);
		        if (couponExtra != null && couponExtra.size() > 0){
		            coupons.addAll(couponExtra);
		            couponExtra.clear();
		        }
		        ArrayList<Book> bookExtra = (ArrayList<Book>) intent.getSerializableExtra("RESULT");
                if (bookExtra != null && bookExtra.size() > 0){
                    books.addAll(bookExtra);
                    bookExtra.clear();
                }
                couponId = intent.getStringExtra(couponIdKey);
            } else {
                payMode = MODE_ALIPAY;
                goldenCount = intent.getIntExtra(goldenCountKey, 0);
                actualGoldenCount = intent.getIntExtra(actualGoldenCountKey, 0);
            }
		}
		
		productTextView = (TextView) findViewById(R.id.product_text_view);
		moneyTitleView = (TextView) findViewById(R.id.money_title_view);
		paymentList = (GridView)findViewById(R.id.payment_list_view);
		
		// The activity itself is the click listener; onClick routes the confirm_pay button to
		// confirmPay.
		findViewById(R.id.confirm_pay).setOnClickListener(this);

		initPaymentList();
		
		showPayAmount();
		// payState is sent with updatePayType: 2 for books without coupon, 4 with coupon, 1 for a
		// recharge. setOnlinePayState later switches it to 1 or 5.
		if (isBuyBook){
		    if (TextUtils.isEmpty(couponId)){
		        payState = 2L;
		    } else {
		        payState = 4L;
		    }
		} else {
		    payState = 1L;
            productTextView.setText(R.string.recharge_golden_title);
		}
		setActionBarTitle(R.string.payment_title);
	}
	
	private void initPaymentList() {
	    // the golden pay entry (index 0) is only offered when buying books
	    int start;
	    if (!isBuyBook){
	        start = 1;
	    } else {
	        start = 0;
	    }
	    String[] titles = getResources().getStringArray(R.array.payment_array);
	    
	    // payment.id keeps the array index, so a recharge list starts at id 1 rather than 0.
	    for (int i=start;i<titles.length;i++){
	        Payment payment = new Payment();
	        payment.id = i;
	        payment.imageId = payIcons[i];
	        payment.title = titles[i];
	        payment.selected = false;
	        // The first offered entry starts selected, which matches the initial payMode: index 0
	        // (golden) for books, index 1 for a recharge.
	        if (i == start){
	            payment.selected = true;
	        }
	        payments.add(payment);
	    }
	    
        paymentAdapter = new PaymentListAdapter(this, payments, true);
        paymentList.setAdapter(paymentAdapter);
        paymentList.setOnItemClickListener(new PaymentItemClickListener(this));
	}

	final void setOnlinePayState() {
	    if (TextUtils.isEmpty(couponId)){
            payState = 1L;
        } else {
            payState = 5L;
        }
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
        case R.id.confirm_pay:
            confirmPay();
            break;

        default:
            break;
        }
		super.onClick(v);
	}
	
	/**
	 * For books, sums unchecked book prices, applies the last discount coupon, subtracts cash
	 * coupons and clamps at zero. For example, books at 10 and 20 with a 3100 coupon of
	 * preferential 80 and a 3200 coupon of money 5 give 30 * 0.8 = 24, minus 5 = 19, shown as
	 * "19.00".
	 */
	final void showPayAmount() {
	    if (isBuyBook){
	        float money = 0;
	        // This local (the cash coupons) shadows the field; the field takes the displayed total
	        // below, which is what is sent to the server.
	        float realMoney = 0;
	        float discount = 0;
	        for (Coupon coupon : coupons){
	            // Type 3100 sets the discount factor, and a later 3100 coupon replaces an earlier
	            // one; 3200 amounts add up; 3300 and unlisted types change nothing.
	            switch ((int)coupon.cardType) {
                case 3100:
                    // preferential is rounded and divided by 100, so 85 becomes a factor of 0.85;
                    // a factor of 0 leaves the sum undiscounted.
                    discount = (float)(Math.round(coupon.preferential) / 100.0);
                    break;
                case 3200:
                    realMoney += coupon.money;
                    break;
                case 3300:
                    
                    break;
                }
	        }
	        synchronized(books){
	            for (Book book : books){
	                // Books flagged isChecked are left out of the price but still go into the book
	                // id list sent to the server.
	                if (!book.isChecked){
	                    money += book.priceF;
	                }
	            }
	        }
	        
	        if (discount > 0){
                money *= discount;
            }
            
	        if (realMoney > 0){
	            money -= realMoney;
	        }
	        
	        // Cash coupons larger than the discounted sum would go negative, so the total is
	        // floored at 0.
	        if (money < 0){
                money = 0;
            }
	        this.realMoney = money;
	        
            moneyTitleView.setText(
                    String.format(
                            getString(R.string.pay_money_title),
                            formatMoney(money))
                    );
            
            // One or two books are listed by name in book-title brackets; three or more show the
            // first two names plus the total count through product_name_title.
            if (books.size() > 0){
                int count = books.size();
    		    if (count == 1){
    		        productTextView.setText("\u300a" + books.get(0).name + "\u300b");
    		    } else if (count == 2){
                    productTextView.setText("\u300a" + books.get(0).name + "\u300b, \u300a" + books.get(1).name + "\u300b");
    		    } else {
    		        String bookNames = String.format(
    		                        getString(R.string.product_name_title),
    		                        "\u300a" + books.get(0).name + "\u300b, \u300a" + books.get(1).name + "\u300b",
    		                        count
    		                    );
    		        productTextView.setText(bookNames);
    		    }
            }
	    } else {
	        // A recharge shows goldenCount as the price with two decimals, so 50 displays as
	        // "50.00".
	        moneyTitleView.setText(
                    String.format(
                            getString(R.string.pay_money_title),
                            formatMoney(goldenCount))
                    );
	    }
	}
	
	private String formatMoney(float money){
	    // The "0.00" pattern always keeps two decimals, so 3.5 becomes "3.50".
	    DecimalFormat df = new DecimalFormat("0.00");
	    return df.format(money);
	}

	/**
	 * Reached only after a message already carried RESULT true; it opens the external flow for the
	 * chosen mode, and MODE_GOLDEN does nothing here.
	 */
	private void handleResult(Message msg) {
		boolean result = msg.getData().getBoolean("RESULT");
		if (result) {
			switch (payMode) {
			case MODE_ALIPAY:
				runAlipay();
				break;
			case MODE_UNION_PAY:
				startUnionPay();
				break;
			case MODE_YEEPAY:
				startYeepay();
				break;

			default:
				break;
			}
		} else {
			handleError(msg);
		}
	}

	/**
	 * Maps a server ERROR_CODE to a string resource in a dialog; 20119 shows nothing, and any
	 * unlisted code, including a missing one read as 0, shows the network error dialog.
	 */
	private void handleError(Message msg) {
		Bundle data = msg.getData();
		final int code = data.getInt("ERROR_CODE");
		switch (code) {
		case 20119:
			break;
		// ERROR_MSG holds comma-separated book ids; each id is matched to a book in the list and
		// the names joined with commas, so "b1,b3" with books "A" and "C" yields "A,C". Ids with
		// no matching book are skipped.
		case 20723:
			errorMessage = msg.getData().getString("ERROR_MSG");
			StringBuilder bookNames = new StringBuilder();
			if (!TextUtils.isEmpty(errorMessage)) {
				String[] bookIds = errorMessage.split(",");
				for (String bookId : bookIds) {
					for (Book book : books) {
						if (bookId.equals(book.bookId)) {
							if (bookNames.length() > 0) {
								bookNames.append(",");
							}
							bookNames.append(book.name);
						}
					}
				}
			}
			showErrorDialog(String.format(
					getString(R.string.order_money_has_bought_book_error),
					bookNames.toString()));
			break;
		case 20701:
			showErrorDialogRes(R.string.order_book_id_error);
			break;
		case 20702:
			showErrorDialogRes(R.string.order_id_not_exists);
			break;
		case 20703:
			showErrorDialogRes(R.string.order_has_deleted);
			break;
		case 20704:
			showErrorDialogRes(R.string.order_has_dealed);
			break;
		case 20705:
			showErrorDialogRes(R.string.order_is_not_yours);
			break;
		case 20706:
			showErrorDialogRes(R.string.order_buy_type_error);
			break;
		case 20707:
			showErrorDialogRes(R.string.order_quan_id_error);
			break;
		case 20708:
			showErrorDialogRes(R.string.order_quan_not_yours);
			break;
		case 20709:
			showErrorDialogRes(R.string.order_quan_has_use_already);
			break;
		case 20710:
			showErrorDialogRes(R.string.order_quan_has_not_exists);
			break;
		case 20711:
			showErrorDialogRes(R.string.order_money_error);
			break;
		case 20712:
			showErrorDialogRes(R.string.order_pay_type_error);
			break;
		case 20713:
			showErrorDialogRes(R.string.order_out_of_use_day);
			break;
		case 20714:
			showErrorDialogRes(R.string.order_golden_not_enough);
			break;
		case 20715:
			showErrorDialogRes(R.string.order_quan_used_for_other_order);
			break;
		case 20716:
			showErrorDialogRes(R.string.order_quan_cant_used_over_three);
			break;
		case 20717:
			showErrorDialogRes(R.string.order_quan_cant_used_same_type_card);
			break;
		case 20718:
			showErrorDialogRes(R.string.order_quan_not_enough);
			break;
		case 20719:
			showErrorDialogRes(R.string.order_money_not_enough);
			break;
		case 20720:
			showErrorDialogRes(R.string.order_money_buy_type_cant_finish);
			break;
		case 20751:
			showErrorDialogRes(R.string.order_pay_sign_error);
			break;
		case 20752:
			showErrorDialogRes(R.string.order_pay_tx_error);
			break;
		default:
			showNetworkErrorDialog();
			break;
		}
	}

	/**
	 * Any exception from show() is caught and ignored, so the dialog simply does not appear; the
	 * other show helpers do the same.
	 */
	private void showErrorDialog(String errorMsg) {
		errorDialog = new CustomDialog(this, false, "", "", getString(R.string.exception_title), errorMsg, null,
				new PaymentBookConfirmListener(this), false);
        try {
            errorDialog.show();
        } catch (Exception e) {
        }
	}

	private void showErrorDialogRes(int msgRes) {
		errorResDialog = new CustomDialog(this, true, 0, 0, R.string.exception_title, msgRes,
				new PaymentDialogDismissListener(this), new PaymentSecondDialogDismissListener(this), true);
        try {
            errorResDialog.show();
        } catch (Exception e) {
        }
	}

	/**
	 * Opens YeepayActivity at the payUrl stored in YeepayOrder; its return is handled in
	 * onActivityResult under REQUEST_YEEPAY.
	 */
	private void startYeepay() {
		Intent intent = new Intent(this, YeepayActivity.class);
		intent.putExtra("YEEPAY_URL_KEY", YeepayOrder.payUrl);
		startActivityForResult(intent, REQUEST_YEEPAY);
	}

	private void startUnionPay() {
		// A failed UnionPay start shows the failure dialog, which offers another try.
		try {
			// Builds the request from UnionPayOrder.orderInfo, which handlePayResult fills
			// beforehand through UnionPayParser.
			UnionPayOrder.requestData = UnionPayData.create(3);
			String request = UnionPayRequest.build(UnionPayOrder.orderInfo, 3);
			new UnionPayLauncher().start(this, request);
		} catch (Exception e) {
			showPayFailedDialog();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on payMode, not requestCode, so only the mode chosen when paying decides how
		// a result is read; a MODE_ALIPAY result is ignored here because AlipayTask reports it
		// instead.
		switch (payMode) {
		case MODE_ALIPAY:
			break;
		case MODE_UNION_PAY:
			if (data != null) {
				// The "xml" extra is decoded as UTF-8 and parsed; the outcome is reported to the
				// server before the dialog is shown.
				byte[] compressResult = data.getExtras().getByteArray("xml");

				try {
					String content = new String(compressResult, "utf-8");
					boolean success = UnionPayParser
							.isSuccessResponse(FileSizeFormatter.parseXml(content));
					reportUnionPayResult(success);
					if (success) {
						showPaySuccessDialog();
					} else {
						showPayFailedDialog();
					}
				} catch (Exception e) {
					// a result that is missing or does not parse counts as failed
					showPayFailedDialog();
				}
			}
			break;
		case MODE_YEEPAY:
			// Yeepay returns no payment outcome itself, so the order state is asked from the
			// server instead.
			if (requestCode == REQUEST_YEEPAY) {
				queryYeepayState();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Completes the order with the current realMoney and payTypeCode; without a network it only
	 * shows a toast and the order stays open.
	 */
	private void finishOrder() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ErrorToast.show();
			return;
		}
		if (payMode == MODE_GOLDEN) {
			showProgress(R.string.order_golden_pay_finish, false);
		}
		// String.valueOf on the float sends values like "19.0", not the two-decimal display text.
		asyncLead.orderFinish(session.sessionId, order.orderId,
				String.valueOf(realMoney), payMode, payTypeCode,
				new PaymentFinishCallback(this));

	}

	/**
	 * Sends the current payState and couponId together with all book ids, comma-joined; it does
	 * nothing unless order has a non-empty orderId.
	 */
	private void updatePayType() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ErrorToast.show();
			return;
		}

		StringBuilder bookIds = new StringBuilder();
		for (Book book : books) {
			if (bookIds.length() > 0) {
				bookIds.append(",");
			}
			bookIds.append(book.bookId);
		}
		if (TextUtils.isEmpty(bookIds.toString())) {
			ErrorToast.show(R.string.no_book_to_buy);
			return;
		}
		if (order != null && !TextUtils.isEmpty(order.orderId)) {
			showProgress(R.string.order_update_pay_type, false);

			asyncLead.updatePayType(session.sessionId, order.orderId, payState, couponId, bookIds
					.toString(), new PayTypeCallback(this));
			
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * For books every supported mode begins with createOrder; for a recharge the three online
	 * modes call payGolden. Any other mode, including MODE_GOLDEN during a recharge, gets the
	 * unsupported dialog.
	 */
	private void confirmPay(){
	    if (isBuyBook){
	        switch (payMode) {
            case MODE_GOLDEN:
                createOrder();
                break;
            case MODE_ALIPAY:
                createOrder();
                break;
            case MODE_UNION_PAY:
                createOrder();
                break;
            case MODE_YEEPAY:
                createOrder();
                break;
            default:
                showUnsupportedDialog();
                break;
	        }
	    } else {
	        switch (payMode) {
	        case MODE_ALIPAY:
                payGolden();
                break;
            case MODE_UNION_PAY:
                payGolden();
                break;
            case MODE_YEEPAY:
                payGolden();
                break;
            default:
                showUnsupportedDialog();
                break;
            }
	    }
	}

	private void showUnsupportedDialog() {
	    unsupportedDialog = new CustomDialog(
                this, 
                true, 0, 0,
                R.string.pay_finished_dialog_title, R.string.unsupport_pay_method,
                null,
                new PaymentUnsupportedDismissListener(this),
                true);
	    
        try {
            unsupportedDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Listener fields are built once, so every success or retry dialog reuses the same instances.
     */
    private View.OnClickListener finishListener = new PaymentCompleteClickListener(this);
	
    private View.OnClickListener dismissFailedListener = new PaymentRetryDismissListener(this);
    
    private View.OnClickListener retryListener = new PaymentConfirmListener(this);

	private void showPaySuccessDialog() {
		finishDialog = new CustomDialog(this, 
		          false, 0, 0,
                  R.string.pay_finished_dialog_title, R.string.pay_finished_dialog_msg,
                  finishListener,
                  finishListener,
                  true);
		try {
            finishDialog.show();
        } catch (Exception e) {
        }
	}

	/**
	 * The failure dialog pairs a dismiss action with a retry action, letting the user try the
	 * payment again.
	 */
	private void showPayFailedDialog() {
		retryDialog = new CustomDialog(this, false, 0, 
		          R.string.pay_retry_again_title,
                  R.string.pay_finished_dialog_title, R.string.pay_failed_dialog_msg,
                  dismissFailedListener,
                  retryListener,
                  true);
		try {
            retryDialog.show();
        } catch (Exception e) {
        }
	}

	/**
	 * Package-visible so the network error dialog's listener can open the system wireless
	 * settings.
	 */
	final void openWirelessSettings() {
		Intent intent;
		try {
			// Above API 10 the public settings action is used; older versions target the settings
			// component directly. Any launch failure is only printed.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				intent = new Intent();
				ComponentName comp = new ComponentName(
						"com.android.settings",
						"com.android.settings.WirelessSettings");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
			}
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other dialogs this one is built once and reused on later calls.
	 */
	private void showNetworkErrorDialog() {
		if (networkErrorDialog == null) {
			networkErrorDialog = new CustomDialog(this, true, 0, 0, R.string.pay_finished_dialog_title, R.string.network_error_msg, new PaymentOpenSettingsListener(this),
                    new PaymentDismissListener(this), true);
		}
        try {
            networkErrorDialog.show();
        } catch (Exception e) {
        }
	}

	/**
	 * First step of a book purchase; without a network it shows the settings dialog, and with no
	 * books it shows a toast instead of calling the server.
	 */
	final void createOrder() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showNetworkErrorDialog();
			return;
		}

		StringBuilder bookIds = new StringBuilder();
		for (Book book : books) {
			if (bookIds.length() > 0) {
				bookIds.append(",");
			}
			bookIds.append(book.bookId);
		}

		if (TextUtils.isEmpty(bookIds.toString())) {
			ErrorToast.show(R.string.no_book_to_buy);
			return;
		}

		showProgress(R.string.order_obtain_title, false);
		// The server reply comes back through OrderCreateListener; this class does not read it
		// directly.
		asyncLead.orderCreate(session.sessionId, bookIds.toString(),
				new OrderCreateListener(this));
	}

	/**
	 * Asks the server for external pay data for order.orderId with the computed realMoney and
	 * payMode.
	 */
	private void payOrder() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ErrorToast.show();
			return;
		}

		showProgress(R.string.order_pay_title, false);
		asyncLead.orderPay(session.sessionId, order.orderId,
				String
						.valueOf(realMoney), payMode, new OrderPayListener(this));
	}
	
	/**
	 * The parsers' return values are ignored; later steps read the static fields of AlipayOrder,
	 * UnionPayOrder and YeepayOrder. An empty result only shows a toast.
	 */
	void handlePayResult(String result){
	    if (TextUtils.isEmpty(result)) {
            ErrorToast.show("server error");
        } else {
            switch (payMode) {
            case MODE_GOLDEN:
                break;
            case MODE_ALIPAY:
                // Every '&' is escaped to "&amp;" before parsing, so raw ampersands in values are
                // accepted as well-formed XML.
                AlipayXmlParser.parseAlipayResponse(FileSizeFormatter
                        .parseXml(result.replace(
                                "&",
                                "&amp;")));
                break;
            case MODE_UNION_PAY:
                UnionPayParser.parseUpompResponse(FileSizeFormatter
                        .parseXml(result));
                break;
            case MODE_YEEPAY:
                YeepayXmlParser.parseYeepayResponse(FileSizeFormatter
                        .parseXml(result.replace(
                                "&",
                                "&amp;")));
                break;
            default:
                break;
            }
        }
	}
	
	/**
	 * Recharge request; sends actualGoldenCount rather than the displayed goldenCount, plus the
	 * chosen online mode.
	 */
	final void payGolden(){
	    if (!NetworkUtils.isNetworkAvailable(this)) {
            ErrorToast.show();
            return;
        }

        showProgress(R.string.order_pay_title, false);
        asyncLead.orderGoldenPay(session.sessionId, actualGoldenCount,
                payMode, new GoldenPayCallback(this));
	}

	/**
	 * AliPay.pay is run on a background thread by the task because it waits for the payment to
	 * end.
	 */
	private void runAlipay() {
		new AlipayTask().execute(AlipayOrder.getOrderInfo());
	}

	/**
	 * Without a network the settings dialog is shown; an empty YeepayOrder.orderId skips the query
	 * silently.
	 */
	private void queryYeepayState() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showNetworkErrorDialog();
			return;
		}

		if (!TextUtils.isEmpty(YeepayOrder.orderId)) {
			showProgress(R.string.order_get_state_msg, false);
			asyncLead.orderGetState(session.sessionId,
					YeepayOrder.orderId, new OrderStateCallback(this));
		}
	}

	/**
	 * Best effort: with no network or no transactionId the report is skipped, and the dialog that
	 * follows does not depend on it.
	 */
	private void reportUnionPayResult(boolean success) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			return;
		}

		if (!TextUtils.isEmpty(UnionPayOrder.transactionId)) {
			asyncLead.reportYLResult(session.sessionId, UnionPayOrder.transactionId,
					success, new YlResultCallback(this));
		}

	}

	private class AlipayTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The activity's handler is handed to the SDK so it can post messages to the main
			// thread.
			AliPay alipay = new AliPay(PaymentActivity.this, handler);

			return alipay.pay(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			AlipayResult payResult = new AlipayResult(result);
			payResult.parse();

			// Only the exact status "9000" counts as success; any other status, including one that
			// fails to parse, shows the retry dialog.
			if ("9000".equals(payResult.getResultStatus())) {
				showPaySuccessDialog();
			} else {
				showPayFailedDialog();
			}
		}
	}
	
	/**
	 * Both book tasks prepare the database and write the current books list from a background
	 * thread.
	 */
	class SyncBooksTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            database.prepare();
            database.updateBooks(books);
            return null;
        }

    }
	
	class RefreshBooksTask extends AsyncTask<Void, Void, Void> {

	    @Override
	    protected Void doInBackground(Void... params) {
	        database.prepare();
	        database.updateBooks(books);
	        return null;
	    }
	    
    }
	
	/**
	 * Each message type first hides the progress view and removes queued messages of the same
	 * type, so a duplicate result is not handled twice.
	 */
	class PaymentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Type 0 success shows the success dialog only in MODE_GOLDEN; other modes ignore it.
			case 0:
				dismissProgress();
				removeMessages(0);
				if (msg.getData().getBoolean("RESULT")) {
				    if (payMode == MODE_GOLDEN){
				        showPaySuccessDialog();
			        }
				} else {
					handleError(msg);
				}
				break;
			// Type 1 success continues the purchase: MODE_GOLDEN marks payTypeCode "0" and
			// finishes the order, while the online modes request external pay data through
			// payOrder.
			case 1:
				dismissProgress();
				removeMessages(1);
				if (msg.getData().getBoolean("RESULT")) {
				    switch (payMode) {
                    case MODE_GOLDEN:
                        payTypeCode = "0";
                        finishOrder();
                        break;
                    case MODE_ALIPAY:
                        payOrder();
                        break;
                    case MODE_UNION_PAY:
                        payOrder();
                        break;
                    case MODE_YEEPAY:
                        payOrder();
                        break;
                    default:
                        break;
				    }
				} else {
					handleError(msg);
				}
				break;
			// Type 2 success moves on to updatePayType.
			case 2:
				dismissProgress();
				removeMessages(2);
				if (msg.getData().getBoolean("RESULT")) {
					updatePayType();
				} else {
					handleError(msg);
				}
				break;
			// Types 3 and 4 both open the external pay flow for the current mode on success.
			case 3:
				dismissProgress();
				removeMessages(3);
				if (msg.getData().getBoolean("RESULT")) {
					handleResult(msg);
				} else {
					handleError(msg);
				}
				break;
			case 4:
				dismissProgress();
				removeMessages(4);
				if (msg.getData().getBoolean("RESULT")) {
					handleResult(msg);
				} else {
					handleError(msg);
				}
				break;
			// Type 5 gives the final outcome: the success dialog or the retry dialog.
			case 5:
				dismissProgress();
				removeMessages(5);
				if (msg.getData().getBoolean("RESULT")) {
					showPaySuccessDialog();
				} else {
					showPayFailedDialog();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
