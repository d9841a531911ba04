/*
 * When the welcome animation ends, opens the guide screen if NetworkUtils.shouldShowGuide allows
 * it, otherwise the unit browse screen, and then finishes the welcome activity. Start and repeat
 * events are ignored.
 */
package com.mivetor.lead21.resources;

import android.view.animation.Animation;

import com.mivetor.lead21.util.IntentUtil;
import com.mivetor.lead21.util.NetworkUtils;

class WelcomeAnimationListener implements Animation.AnimationListener {
	private final WelcomeActivity activity;
	
	WelcomeAnimationListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (NetworkUtils.shouldShowGuide(activity)) {
			IntentUtil.startActivity(activity, 
					GuideActivity.class);
		} else {
			IntentUtil.startActivity(activity, 
					UnitBrowseActivity.class);
		}
		// The welcome activity is finished only after the next screen has been started.
		activity.finish();
	}
}
