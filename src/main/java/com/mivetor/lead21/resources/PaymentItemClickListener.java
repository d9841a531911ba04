/*
 * Handles a tap on a payment mode row. It marks the tapped mode as selected and every other one as
 * not selected, sets the activity's pay mode and pay state from the tapped mode id, and refreshes
 * the adapter with the updated list.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.mivetor.lead21.view.PaymentItemView;

import twitter4j.Payment;

/**
 * Payment mode list item click handler.
 * 
 */
class PaymentItemClickListener implements AdapterView.OnItemClickListener {

	final PaymentActivity activity;

	PaymentItemClickListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Taps on views of any other type are ignored.
		if (PaymentItemView.class.isInstance(view)) {
			PaymentItemView itemView = (PaymentItemView) view;
			Payment mode = itemView.getPayment();
			if (mode != null) {
				for (Payment tmp : activity.payments) {
					tmp.selected = false;
					// Modes are matched by id, so every entry with the tapped id is selected.
					if (tmp.id == mode.id) {
						tmp.selected = true;
					}
					// The switch reads only the tapped mode's id, so each pass sets the same
					// values; with an empty payments list it never runs, and ids outside 0 to 3
					// leave the pay mode unchanged.
					switch (mode.id) {
					case 0:
						activity.payMode = PaymentActivity.MODE_GOLDEN;
						// Golden pay uses state 2 without a coupon id and state 4 with one.
						if (TextUtils.isEmpty(activity.couponId)) {
							activity.payState = 2L;
						} else {
							activity.payState = 4L;
						}
						break;

					case 1:
						activity.payMode = PaymentActivity.MODE_ALIPAY;
						activity.setOnlinePayState();
						break;

					case 2:
						activity.payMode = PaymentActivity.MODE_UNION_PAY;
						activity.setOnlinePayState();
						break;
					case 3:
						activity.payMode = PaymentActivity.MODE_YEEPAY;
						activity.setOnlinePayState();
						break;
					}
				}
				activity.paymentAdapter.setData(activity.payments);
			}
		}
	}
}
