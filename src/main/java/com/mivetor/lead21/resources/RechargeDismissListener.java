/*
 * Click listener that closes ReChargeActivity's resultDialog, as BackupDismissListener does,
 * looked up at click time.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class RechargeDismissListener implements View.OnClickListener {
    final ReChargeActivity rechargeActivity;
    RechargeDismissListener(final ReChargeActivity rechargeActivity){
        this.rechargeActivity = rechargeActivity;
    }

    public void onClick(View view)
    {
        rechargeActivity.resultDialog.dismiss();
    }
}
