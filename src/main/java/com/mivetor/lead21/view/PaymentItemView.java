/*
 * A centred, padded TextView that draws one Payment: its title, optionally its icon above the
 * title, and colours chosen by selection. It keeps the Payment so that code reacting to a click
 * can read it back through getPayment.
 */
package com.mivetor.lead21.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.mivetor.lead21.resources.R;

import twitter4j.Payment;

/**
 * One pay channel cell: its icon above its title, marked while selected.
 */
public class PaymentItemView extends TextView {
	private Payment payment;

	public PaymentItemView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int padding = getResources().getDimensionPixelSize(R.dimen.gap);
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * payment must not be null. The view shows its state at this moment, so call this again after
	 * changing selected.
	 */
	public void setPayment(Payment payment, boolean showIcon) {
		this.payment = payment;
		setText(payment.title);
		// Places the icon on top of the text; 0 puts no drawable there.
		setCompoundDrawablesWithIntrinsicBounds(0, showIcon ? payment.imageId : 0, 0, 0);
		setTextColor(getResources().getColor(payment.selected ? R.color.text_light : R.color.text_dark));
		setBackgroundResource(payment.selected ? R.color.pay_item_selected : R.color.pay_item_normal);
	}

	public Payment getPayment() {
		return payment;
	}
}
