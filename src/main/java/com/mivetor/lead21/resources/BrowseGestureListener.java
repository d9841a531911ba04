/*
 * Turns a fling on the browse screen into a right-swipe call on the activity when the motion is
 * mostly horizontal and rightward; other flings are not consumed.
 */
package com.mivetor.lead21.resources;

import android.view.GestureDetector;
import android.view.MotionEvent;

class BrowseGestureListener extends GestureDetector.SimpleOnGestureListener {
	private final UserBookBrowseActivity activity;
	
	BrowseGestureListener(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// Needs a rightward velocity more than twice the vertical one: velocityX 600 with
		// velocityY 250 qualifies (600 > 500), with velocityY 350 it does not.
		if (velocityX > 0 && Math.abs(velocityX) > Math.abs(velocityY) * 2) {
			activity.onSwipeRight();
			result = true;
		}

		return result;
	}
}
