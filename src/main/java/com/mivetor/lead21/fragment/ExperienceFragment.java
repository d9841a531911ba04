package com.mivetor.lead21.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.NetworkUtils;

import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.Coupon;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's experience tab: the cards (coupons) the user holds, first as stored in the coupon
 * table, then as the server lists them.
 */
public class ExperienceFragment extends Fragment {

	private UserSession userSession;
	private final AsyncLead asyncLead;
	private final Handler handler = new Handler();
	private ArrayAdapter<String> adapter;

	public ExperienceFragment(UserSession userSession, AsyncLead asyncLead) {
		this.userSession = userSession;
		this.asyncLead = asyncLead;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.profile_list);
		listView.setEmptyView(view.findViewById(R.id.profile_empty));
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// A tab built while signed out takes the session that exists when its view is rebuilt.
		if (userSession == null) {
			userSession = LeadApplication.getInstance().getUserSession();
		}
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId)) {
			final AccountDatabase database = AccountDatabase.getInstance(getActivity());
			showCoupons(database.queryCoupons());
			if (NetworkUtils.isConnected(getActivity())) {
				asyncLead.getCouponList(userSession.sessionId, new TwitterAdapter() {

					@Override
					public void getCouponList(final List<Coupon> coupons) {
						database.saveCoupons(coupons);
						handler.post(new Runnable() {

							@Override
							public void run() {
								showCoupons(coupons);
							}
						});
					}
				});
			}
		}
		return view;
	}

	private void showCoupons(List<Coupon> coupons) {
		adapter.clear();
		if (coupons != null && getActivity() != null) {
			for (Coupon coupon : coupons) {
				adapter.add(getString(R.string.profile_coupon_item, coupon.name,
						DateFormat.format("yyyy-MM-dd", coupon.endTime)));
			}
		}
	}
}
