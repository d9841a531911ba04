/*
 * Receives the user's experience and posts an ExperienceUpdateRunnable to the activity's handler,
 * so the level and progress views change on the handler's thread, not the callback's.
 */
package com.mivetor.lead21.resources;

import twitter4j.Experience;
import twitter4j.TwitterAdapter;

class ExperienceCallback extends TwitterAdapter {

    final UnitBrowseActivity activity;

    ExperienceCallback(UnitBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void getExperience(Experience experience) {
        activity.handler.post(new ExperienceUpdateRunnable(this, experience));
    }

}
