/*
 * Orders coupons by preferential in ascending order, the opposite direction to the money
 * comparator: a smaller value compares as -1, so 3, 1 and 2 sort to 1, 2, 3. Equal values give 0.
 */
package com.mivetor.lead21.resources;

import java.util.Comparator;

import twitter4j.Coupon;

class CouponPreferentialComparator implements Comparator<Coupon> {

    final ShoppingCartActivity activity;

    CouponPreferentialComparator(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int compare(Coupon coupon1, Coupon coupon2) {
        return compareByPreferential(coupon1, coupon2);
    }

    public int compareByPreferential(Coupon coupon1, Coupon coupon2) {
        int result;
        if (coupon1.preferential > coupon2.preferential) {
            result = 1;
        } else if (coupon1.preferential < coupon2.preferential) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }

}
