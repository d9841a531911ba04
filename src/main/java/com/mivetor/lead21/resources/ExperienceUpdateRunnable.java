/*
 * Writes a received Experience into the activity: currLevel becomes the level text through string
 * concatenation, and progress sets the progress bar. It runs when ExperienceCallback posts it.
 */
package com.mivetor.lead21.resources;

import twitter4j.Experience;

class ExperienceUpdateRunnable implements Runnable {

    final Experience experience;

    final ExperienceCallback owner;

    ExperienceUpdateRunnable(ExperienceCallback callback, Experience experience) {
        super();
        this.owner = callback;
        this.experience = experience;
    }

    @Override
    public void run() {
        owner.activity.levelText.setText(experience.currLevel + "");
        owner.activity.progressBar.setProgress(experience.progress);
    }

}
