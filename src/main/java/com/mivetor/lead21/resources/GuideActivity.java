/*
 * Shows the guide layout, and its start button opens the unit browser and closes the guide.
 */
package com.mivetor.lead21.resources;

import android.os.Bundle;
import android.view.View;

import com.mivetor.lead21.util.IntentUtil;

/**
 * The first-launch guide; its button leads on to the home screen.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.guide_start) {
			IntentUtil.startActivity(this, UnitBrowseActivity.class);
			// Finishing the guide keeps it out of the back stack, so Back from the unit browser
			// does not return to it.
			finish();
		} else {
			super.onClick(v);
		}
	}
}
