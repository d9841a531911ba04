/*
 * Shows the held coupons as lines of name and end date, first from the coupon table, then from the
 * server when online. The reply replaces the stored coupons on the callback's thread before the
 * redraw is posted to the handler.
 */
package com.mivetor.lead21.fragment;

import android.text.format.DateFormat;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.R;

import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.Coupon;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's experience tab: the cards (coupons) the user holds, first as stored in the coupon
 * table, then as the server lists them.
 */
public class ExperienceFragment extends ProfileListFragment {

	public ExperienceFragment(UserSession userSession, AsyncLead asyncLead) {
		super(userSession, asyncLead);
	}

	@Override
	void load(final AccountDatabase database, boolean online) {
		showCoupons(database.queryCoupons());
		if (online) {
			asyncLead.getCouponList(userSession.sessionId, new TwitterAdapter() {

				@Override
				public void getCouponList(final List<Coupon> coupons) {
					// A null reply keeps the stored coupons but still empties the list on screen,
					// since showCoupons clears the adapter first.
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

	private void showCoupons(List<Coupon> coupons) {
		adapter.clear();
		if (coupons != null && getActivity() != null) {
			for (Coupon coupon : coupons) {
				// endTime is taken as milliseconds and formatted in the device's default time
				// zone, so the shown day can differ from zone to zone.
				adapter.add(getString(R.string.profile_coupon_item, coupon.name,
						DateFormat.format("yyyy-MM-dd", coupon.endTime)));
			}
		}
	}
}
