/*
 * Keeps the unit pager's dots and text in step with the selected page; only onPageSelected does
 * any work.
 */
package com.mivetor.lead21.resources;

import android.support.v4.view.ViewPager;

class UnitPageChangeListener implements ViewPager.OnPageChangeListener {

    final UnitBrowseActivity activity;

    UnitPageChangeListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // updatePageDots gets the page being left, read before currentPage is overwritten, and
        // updatePagerText then gets the new position; swapping these steps would pass the new page
        // to both.
        activity.updatePageDots(activity.currentPage);
        activity.currentPage = position;
        activity.updatePagerText(activity.currentPage);
    }


}
