/*
 * Makes the loadingView of the owning callback's activity visible when run, so it has to run on
 * the UI thread.
 */
package com.mivetor.lead21.resources;

import android.view.View;

class EmptyPageRunnable implements Runnable {

    final BookPageListCallback owner;

    EmptyPageRunnable(BookPageListCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.loadingView.setVisibility(View.VISIBLE);
    }

}
