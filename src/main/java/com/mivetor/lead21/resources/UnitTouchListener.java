/*
 * Tracks horizontal drags over the unit pager and opens UserBookBrowseActivity when the finger
 * lifts after a long enough leftward drag. dragging, dragOffset and lastX live on the activity and
 * carry over between events: DOWN zeroes the offset, the first MOVE only records a start x, later
 * MOVEs add each change in x, and UP ends the drag.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

class UnitTouchListener implements View.OnTouchListener {

    final UnitBrowseActivity activity;

    UnitTouchListener(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.dragOffset = 0.0f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!activity.dragging) {
                    activity.dragging = true;
                    activity.dragOffset = 0.0f;
                    activity.lastX = event.getX();
                } else {
                    float currX = event.getX();
                    activity.dragOffset += (currX - activity.lastX);
                    activity.lastX = currX;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                activity.dragging = false;
                int pagerWidth = activity.pagerLayout.getMeasuredWidth();
                // a leftward swipe over two thirds of the width opens the book list
                if (activity.dragOffset < 0.0f) {
                    // With a 900-pixel pager the threshold is 603, so an offset of -610 opens the
                    // list and -500 does not.
                    if (Math.abs(activity.dragOffset) >= (pagerWidth * 0.67f)) {
                        Intent intent = new Intent(activity,
                                UserBookBrowseActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_zoom_enter_alpha, R.anim.slide_out_to_left);
                        return true;
                    }
                }
                break;
            default:
                return false;
        }
        // Every case except an opened list returns false, so the pager still receives the events
        // and can page normally.
        return false;
    }

}
