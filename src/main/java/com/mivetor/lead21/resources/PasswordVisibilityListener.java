/*
 * Toggles plain-text display of the three password fields of UpdatePwdActivity on each click.
 * passwordVisible is flipped first and its new value picks the transformation, so all three fields
 * switch together and stay in step with the flag.
 */
package com.mivetor.lead21.resources;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

class PasswordVisibilityListener implements View.OnClickListener {

    final UpdatePwdActivity activity;

    PasswordVisibilityListener(UpdatePwdActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.passwordVisible = !activity.passwordVisible;
        if (activity.passwordVisible) {
            // HideReturnsTransformationMethod shows the characters as typed.
            activity.oldPasswordInput
                    .setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
            activity.newPasswordInput
                    .setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
            activity.repeatInput
                    .setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
        } else {
            // PasswordTransformationMethod masks each character.
            activity.oldPasswordInput
                    .setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
            activity.newPasswordInput
                    .setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
            activity.repeatInput
                    .setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
        }
    }

}
