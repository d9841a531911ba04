/*
 * A centred, padded TextView that draws one RechargeItem's title, with colours chosen by
 * selection, and keeps the item for getItem.
 */
package com.mivetor.lead21.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.mivetor.lead21.resources.R;

import twitter4j.RechargeItem;

/**
 * One recharge amount cell, marked while selected.
 */
public class RechargeItemView extends TextView {
	private RechargeItem item;

	public RechargeItemView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int padding = getResources().getDimensionPixelSize(R.dimen.gap);
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * item must not be null. Colours reflect selected only as of this call, so call again once the
	 * selection changes.
	 */
	public void setItem(RechargeItem item) {
		this.item = item;
		setText(item.title);
		setTextColor(getResources().getColor(item.selected ? R.color.text_light : R.color.text_dark));
		setBackgroundResource(item.selected ? R.color.pay_item_selected : R.color.pay_item_normal);
	}

	public RechargeItem getItem() {
		return item;
	}
}
