/*
 * Turns the password update reply into message 1 on UpdatePwdActivity's handler: RESULT carries
 * the server's boolean unchanged, and onException sends RESULT false plus the HTTP status as
 * ERROR_CODE, so only exceptions include a code.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class UpdatePasswordCallback extends TwitterAdapter {

    final UpdatePwdActivity activity;

    UpdatePasswordCallback(UpdatePwdActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void updatePassword(boolean result) {
        Message message = activity.handler.obtainMessage(1);
        message.getData().putBoolean("RESULT", result);
        message.sendToTarget();
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        Message message = activity.handler.obtainMessage(1);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }

}
