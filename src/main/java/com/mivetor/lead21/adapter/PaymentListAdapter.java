/*
 * Feeds a ListView with Payment entries, one PaymentItemView each, whose icon is shown or hidden
 * by the flag fixed at construction. setData swaps the whole list and asks the list view to
 * redraw. Row ids come from each payment's id.
 */
package com.mivetor.lead21.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivetor.lead21.view.PaymentItemView;

import java.util.List;

import twitter4j.Payment;

/**
 * The pay channels of the payment screen, one PaymentItemView each.
 */
public class PaymentListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Applied to every row; there is no setter, so changing it needs a new adapter.
	 */
	private final boolean showIcon;
	private List<Payment> payments;

	public PaymentListAdapter(Context context, List<Payment> payments, boolean showIcon) {
		this.context = context;
		this.payments = payments;
		this.showIcon = showIcon;
	}

	public void setData(List<Payment> payments) {
		this.payments = payments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return payments.size();
	}

	@Override
	public Payment getItem(int position) {
		return payments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return payments.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is already a PaymentItemView, and any other view
		// is replaced by a new one. The row is always refilled, because a reused view still shows
		// its old payment.
		PaymentItemView view = convertView instanceof PaymentItemView ? (PaymentItemView) convertView
				: new PaymentItemView(context);
		view.setPayment(payments.get(position), showIcon);
		return view;
	}
}
