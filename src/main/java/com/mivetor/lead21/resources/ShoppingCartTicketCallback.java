/*
 * Reports a ticket request to the cart activity's handler as message 2: activityGetTicket sends
 * RESULT true, and onException sends RESULT false with the HTTP status under ERROR_CODE.
 */
package com.mivetor.lead21.resources;

import android.os.Message;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class ShoppingCartTicketCallback extends TwitterAdapter {

    final ShoppingCartActivity activity;

    ShoppingCartTicketCallback(ShoppingCartActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void activityGetTicket(boolean result) {
        Message message = activity.handler.obtainMessage(2);
        message.getData().putBoolean("RESULT", true);
        message.sendToTarget();
    }

    @Override
    public void onException(TwitterException e, TwitterMethod method) {
        Message message = activity.handler.obtainMessage(2);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }

}
