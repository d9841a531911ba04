/*
 * Click handler that only dismisses the activity's cartDialog; it starts no sync or checkout,
 * unlike ShoppingCartCheckoutListener.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class ShoppingCartDismissListener implements View.OnClickListener {

    final ShoppingCartActivity activity;

    ShoppingCartDismissListener(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.cartDialog.dismiss();
    }

}
