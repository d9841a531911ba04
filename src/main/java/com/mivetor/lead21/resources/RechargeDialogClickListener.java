package com.mivetor.lead21.resources;

import android.content.DialogInterface;

class RechargeDialogClickListener implements DialogInterface.OnClickListener {
    final ReChargeActivity rechargeActivity;
    final boolean success;
    RechargeDialogClickListener(final ReChargeActivity rechargeActivity, final boolean success){
        this.rechargeActivity = rechargeActivity;
        this.success = success;
    }

    public void onClick(DialogInterface dialog, int which) {
        // On the confirmation (success false) the click requests the recharge; on the result
        // dialog it just closes.
        if (!this.success) {
            rechargeActivity.requestRecharge();
        }
    }
}
