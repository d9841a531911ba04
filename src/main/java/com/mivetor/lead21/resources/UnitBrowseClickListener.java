/*
 * Opens the book for the pager page now shown, passing the clicked view and activity.currentPage
 * to openBook.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UnitBrowseClickListener implements View.OnClickListener {

    final UnitBrowseActivity activity;

    UnitBrowseClickListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openBook(v, activity.currentPage);
    }

}
