/*
 * Button handler for UnitBrowseActivity's ticket dialog; it holds the activity and closes the
 * dialog through ticketDialog, nothing more.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UnitTicketDismissListener implements View.OnClickListener {
    final UnitBrowseActivity activity;

    UnitTicketDismissListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Assumes ticketDialog exists before this click can arrive.
        activity.ticketDialog.dismiss();
    }
}
