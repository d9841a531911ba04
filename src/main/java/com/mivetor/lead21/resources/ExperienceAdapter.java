/*
 * Receives an experience result and posts it to the activity's messageHandler, which writes the
 * current level as text and sets the level bar to the progress value.
 */
package com.mivetor.lead21.resources;

import twitter4j.Experience;
import twitter4j.TwitterAdapter;

class ExperienceAdapter extends TwitterAdapter {
	private final UserBookBrowseActivity activity;
	
	ExperienceAdapter(UserBookBrowseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void getExperience(final Experience experience) {
		activity.messageHandler.post(new Runnable() {

            @Override
            public void run() {
                // Appending an empty string turns the level into text for setText.
                activity.levelText.setText(experience.currLevel + "");
                activity.levelProgress.setProgress(experience.progress);
            }
        });
	}
}
