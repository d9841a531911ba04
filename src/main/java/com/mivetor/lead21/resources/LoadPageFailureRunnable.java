/*
 * Runs after loading the page list fails: resets the pages, gets loader 0 with the activity's
 * loaderCallbacks, shows the failure toast, then starts loading and launches a DownloadStateTask.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.util.ErrorToast;

class LoadPageFailureRunnable implements Runnable {

    final BookPageListCallback owner;

    LoadPageFailureRunnable(BookPageListCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.resetPages();
        // initLoader returns the existing loader if id 0 already exists, otherwise creates one.
        owner.activity.loader = owner.activity.getSupportLoaderManager().initLoader(0,
                null,
                owner.activity.loaderCallbacks);
        ErrorToast.show(R.string.get_book_info_failed);
        owner.activity.loader.startLoading();
        owner.activity.new DownloadStateTask().execute();
    }

}
