/*
 * Dialog button listener that does nothing, so pressing the button only closes the dialog.
 */
package com.mivetor.lead21.resources;

import android.content.DialogInterface;

class RechargeNoopDialogListener implements DialogInterface.OnClickListener {
    final ReChargeActivity rechargeActivity;
    RechargeNoopDialogListener(final ReChargeActivity rechargeActivity){
        this.rechargeActivity = rechargeActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        //Do nothing
    }
}
