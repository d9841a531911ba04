/*
 * Decline button of the home screen's upgrade offer; it holds the activity and only closes
 * upgradeDialog, starting no download.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UnitUpgradeDismissListener implements View.OnClickListener {

    final UnitBrowseActivity activity;

    UnitUpgradeDismissListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
        // Assumes upgradeDialog was created before this click can arrive.
        activity.upgradeDialog.dismiss();
    }

}
