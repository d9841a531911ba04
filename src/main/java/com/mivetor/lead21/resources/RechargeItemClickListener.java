/*
 * Marks the tapped recharge item as the only selected one, copies its title into the input field
 * and to selectAmount, and hands the updated list to the adapter.
 */
package com.mivetor.lead21.resources;

import android.view.View;
import android.widget.AdapterView;

import com.mivetor.lead21.view.RechargeItemView;

import twitter4j.RechargeItem;

class RechargeItemClickListener implements AdapterView.OnItemClickListener {
    final ReChargeActivity rechargeActivity;
    RechargeItemClickListener(final ReChargeActivity rechargeActivity){
        this.rechargeActivity = rechargeActivity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on views that are not a RechargeItemView are ignored.
        if (RechargeItemView.class.isInstance(view)) {
            RechargeItem item = ((RechargeItemView)view).getItem();

            for (RechargeItem rechargeItem : rechargeActivity.rechargeItems){
                rechargeItem.selected = false;
                // Items are matched by id, not by reference, so the selection follows the id of
                // the tapped view's item.
                if (rechargeItem.id == item.id) {
                    rechargeItem.selected = true;
                    rechargeActivity.inputValueView.setText(rechargeItem.title);
                    rechargeActivity.selectAmount(rechargeItem.title);
                }
                rechargeActivity.rechargeAdapter.setItems(this.rechargeActivity.rechargeItems);
            }

        }
    }
}
