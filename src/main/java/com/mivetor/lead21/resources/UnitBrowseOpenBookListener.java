/*
 * Starts UserBookBrowseActivity on click, with no extras, and replaces the default transition with
 * a zoom-in alpha entry and a slide out to the left, as the unit swipe gesture does.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

class UnitBrowseOpenBookListener implements View.OnClickListener {

    final UnitBrowseActivity activity;

    UnitBrowseOpenBookListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent plIntent = new Intent(activity,
                UserBookBrowseActivity.class);
        activity.startActivity(plIntent);
        activity.overridePendingTransition(R.anim.activity_zoom_enter_alpha, R.anim.slide_out_to_left);
    }

}
