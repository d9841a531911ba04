/*
 * Starts the welcome_alpha animation on the logo once the layout is set; WelcomeAnimationListener,
 * which holds this activity, handles what follows.
 */
package com.mivetor.lead21.resources;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The launcher: the splash animation, then the guide or the home screen.
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
		animation.setAnimationListener(new WelcomeAnimationListener(this));
		findViewById(R.id.welcome_logo).startAnimation(animation);
	}
}
