package com.mivetor.lead21.resources;

import java.util.List;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.Wealth;

/**
 * Reports wealth to handler under what code 2; the count is updated before the message and the
 * list saved after. Failures carry only ERROR_CODE.
 */
class RechargeWealthCallback extends TwitterAdapter {
    final ReChargeActivity rechargeActivity;
    RechargeWealthCallback(final ReChargeActivity rechargeActivity){
        this.rechargeActivity = rechargeActivity;
    }

    public void getWealthList(List<Wealth> wealthList)
    {
        rechargeActivity.updateGoldenCount(wealthList);
        android.os.Message message = rechargeActivity.handler.obtainMessage(2);
        message.getData().putBoolean("RESULT", true);
        message.sendToTarget();
        rechargeActivity.database.saveWealthList(wealthList);
    }

    public void onException(TwitterException e, TwitterMethod method)
    {
        android.os.Message message = rechargeActivity.handler.obtainMessage(2);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }
}
