/*
 * Runnable that clears the stored account and password by setting them to empty strings, then logs
 * out the given activity.
 */
package com.mivetor.lead21.resources;

import com.mivetor.lead21.events.NicknameEvents;

class SessionExpiredRunnable implements Runnable {
	private final BaseActivity activity;
	
	SessionExpiredRunnable(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NicknameEvents.setAccount("");
        NicknameEvents.setPassword("");

        activity.logout();
	}
}
