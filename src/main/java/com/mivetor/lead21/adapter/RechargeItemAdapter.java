/*
 * Feeds a ListView with RechargeItem entries, one RechargeItemView each, and uses each item's id
 * as its row id. setItems replaces the held list and notifies the list view. Changes made to the
 * held list elsewhere show only after such a notify.
 */
package com.mivetor.lead21.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivetor.lead21.view.RechargeItemView;

import java.util.List;

import twitter4j.RechargeItem;

/**
 * The recharge amounts, one RechargeItemView each.
 */
public class RechargeItemAdapter extends BaseAdapter {
	private final Context context;
	private List<RechargeItem> items;

	public RechargeItemAdapter(Context context, List<RechargeItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(List<RechargeItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RechargeItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view only if it is a RechargeItemView, then always rebinds it, since
		// a reused view still holds the previous row's item.
		RechargeItemView view = convertView instanceof RechargeItemView ? (RechargeItemView) convertView
				: new RechargeItemView(context);
		view.setItem(items.get(position));
		return view;
	}
}
