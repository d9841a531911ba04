/*
 * Refreshes the cart's coupons: drops unusable or expired ones, passes the rest to sortCoupons,
 * sends message 1 with COUPON_RESULT true, then saves the unfiltered list. onException sends false
 * plus the status code.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Coupon;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class CouponListCallback extends TwitterAdapter {

    final ShoppingCartActivity activity;

    CouponListCallback(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void getCouponList(List<Coupon> coupons) {
        if (activity.couponList.size() > 0) {
            activity.couponList.clear();
        }

        // storedList is a copy taken before filtering, or null for a null or empty list, so
        // saveCoupons can receive null.
        List<Coupon> storedList = null;
        if (coupons != null && coupons.size() > 0) {
            storedList = new ArrayList<Coupon>();
            storedList.addAll(coupons);
        }

        // no list shows no coupons
        if (coupons == null) {
            coupons = new ArrayList<Coupon>();
        }

        // drop coupons that cannot be used or have expired
        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            // A coupon whose endTime equals the current millisecond counts as expired; after a
            // removal, i-- rereads the shifted slot.
            if (!coupon.canUse || coupon.endTime <= System.currentTimeMillis()) {
                coupons.remove(coupon);
                i--;
            }
        }

        activity.sortCoupons(coupons);

        Message message = activity.handler.obtainMessage(1);
        message.getData().putBoolean("COUPON_RESULT", true);
        message.sendToTarget();

        // Runs after the message is queued, so the handler can see the result before the store is
        // written.
        activity.couponStore.saveCoupons(storedList);
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        Message message = activity.handler.obtainMessage(1);
        message.getData().putBoolean("COUPON_RESULT", false);
        message.getData().putInt("COUPON_ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }

}
