/*
 * Runs after the page list loads: resets the pages, gets loader 0 with loaderCallbacks, starts it
 * and launches a DownloadStateTask, the same steps as the failure path without its toast.
 */
package com.mivetor.lead21.resources;

class LoadPageSuccessRunnable implements Runnable {

    final BookPageListCallback owner;

    LoadPageSuccessRunnable(BookPageListCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.resetPages();
        owner.activity.loader = owner.activity.getSupportLoaderManager().initLoader(0,
                null,
                owner.activity.loaderCallbacks);
        owner.activity.loader.startLoading();
        owner.activity.new DownloadStateTask().execute();
    }

}
