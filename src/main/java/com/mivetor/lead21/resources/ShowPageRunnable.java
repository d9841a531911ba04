package com.mivetor.lead21.resources;

import android.view.View;

class ShowPageRunnable implements Runnable {

    final BookPageListCallback owner;

    ShowPageRunnable(BookPageListCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // Hides the loading view and its mask once a page with books has arrived.
        owner.activity.hideLoading();
    }

}
