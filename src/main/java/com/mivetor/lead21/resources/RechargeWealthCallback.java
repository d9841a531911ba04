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

    public void getWealthList(List<Wealth> paramList)
    {
        rechargeActivity.updateGoldenCount(paramList);
        android.os.Message localMessage = rechargeActivity.handler.obtainMessage(2);
        localMessage.getData().putBoolean("RESULT", true);
        localMessage.sendToTarget();
        rechargeActivity.database.saveWealthList(paramList);
    }

    public void onException(TwitterException paramTwitterException, TwitterMethod paramTwitterMethod)
    {
        android.os.Message localMessage = rechargeActivity.handler.obtainMessage(2);
        localMessage.getData().putBoolean("RESULT", false);
        localMessage.getData().putInt("ERROR_CODE", paramTwitterException.getStatusCode());
        localMessage.sendToTarget();
    }
}
