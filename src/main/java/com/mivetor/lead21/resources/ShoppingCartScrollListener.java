/*
 * Shows the cart footer while items remain below the visible area and hides it once the last item
 * is visible.
 */
package com.mivetor.lead21.resources;

import android.view.View;
import android.widget.AbsListView;

class ShoppingCartScrollListener implements AbsListView.OnScrollListener {

    final ShoppingCartActivity activity;

    ShoppingCartScrollListener(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // getLastVisiblePosition is zero-based, so +1 turns it into a count: with 10 items and
        // position 9 shown, 10 >= 10 hides the footer.
        if ((view.getLastVisiblePosition() + 1) >= view.getCount()) {
            activity.setFooterVisible(false);
        } else {
            // Showing is requested only when the footer is not already visible, while hiding is
            // requested on every scroll event at the end.
            if (activity.footerView.getVisibility() != View.VISIBLE) {
                activity.setFooterVisible(true);
            }
        }
    }

}
