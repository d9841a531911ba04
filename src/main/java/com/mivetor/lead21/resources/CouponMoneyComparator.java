/*
 * Orders coupons by money, largest first: a larger amount compares as -1, so amounts 5, 50 and 20
 * sort to 50, 20, 5. compare delegates to compareByMoney, and equal amounts give 0.
 */
package com.mivetor.lead21.resources;

import java.util.Comparator;

import twitter4j.Coupon;

class CouponMoneyComparator implements Comparator<Coupon> {

    final ShoppingCartActivity activity;

    CouponMoneyComparator(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public int compare(Coupon coupon1, Coupon coupon2) {
        return compareByMoney(coupon1, coupon2);
    }

    public int compareByMoney(Coupon coupon1, Coupon coupon2) {
        int result;
        if (coupon1.money > coupon2.money) {
            result = -1;
        } else if (coupon1.money < coupon2.money) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }
}
