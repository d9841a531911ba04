/*
 * Copies the agreement checkbox into RegisterActivity.agreed on each change, so the field holds
 * the box's latest checked state.
 */
package com.mivetor.lead21.resources;

import android.widget.CompoundButton;

class RegisterCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final RegisterActivity registerActivity;

    RegisterCheckedListener(RegisterActivity registerActivity){
        this.registerActivity = registerActivity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.registerActivity.agreed = isChecked;
    }
}
