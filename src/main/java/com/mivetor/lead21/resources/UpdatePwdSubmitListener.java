/*
 * Click handler that leaves submitting the password form entirely to
 * UpdatePwdActivity.submitPassword.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class UpdatePwdSubmitListener implements View.OnClickListener {

    final UpdatePwdActivity activity;

    UpdatePwdSubmitListener(UpdatePwdActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitPassword();
    }

}
