/*
 * Forwards every touch on the view to the activity's gestureDetector and returns its result, so
 * the event counts as consumed only when the detector handles it.
 */
package com.mivetor.lead21.resources;

import android.view.MotionEvent;
import android.view.View;

class BrowseTouchListener implements View.OnTouchListener {
    final UserBookBrowseActivity activity;

    BrowseTouchListener(UserBookBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return activity.gestureDetector.onTouchEvent(event);
    }
}
