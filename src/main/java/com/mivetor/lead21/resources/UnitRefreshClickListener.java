/*
 * Click handler that asks UnitBrowseActivity to refresh through its refresh method.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UnitRefreshClickListener implements View.OnClickListener {

    final UnitBrowseActivity activity;

    UnitRefreshClickListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.refresh();
    }

}
