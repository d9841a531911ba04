package com.mivetor.lead21.resources;

import android.content.DialogInterface;

class RechargeDialogClickListener implements DialogInterface.OnClickListener {
    final ReChargeActivity rechargeActivity;
    final boolean retryOnClose;
    RechargeDialogClickListener(final ReChargeActivity rechargeActivity, final boolean retryOnClose){
        this.rechargeActivity = rechargeActivity;
        this.retryOnClose = retryOnClose;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        // When retryOnClose is false the login dialog is shown; when true the click just closes.
        if (!this.retryOnClose) {
            rechargeActivity.showSingleLoginDialog();
        }
    }
}
