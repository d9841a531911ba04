/*
 * Applies a recharge result to ReChargeActivity. The golden count may be replaced by the record's
 * balance, the handler is told under code 1, and the record and the current count are stored.
 */
package com.mivetor.lead21.resources;

import java.util.ArrayList;
import java.util.List;

import twitter4j.RechargeRecord;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

class RechargeGoldenCallback extends TwitterAdapter {
    final ReChargeActivity rechargeActivity;
    RechargeGoldenCallback(final ReChargeActivity rechargeActivity){
        this.rechargeActivity = rechargeActivity;
    }

    public void rechargeGolden(RechargeRecord record)
    {
        // Only a non-null record of wealth type 1000 changes goldenCount, with the balance cast to
        // long; otherwise the previous count stays and is the one saved below.
        if ((record != null) && (record.wealthType == 1000L)) {
            rechargeActivity.goldenCount = (long) record.goldenBalance;
        }
        android.os.Message msg = rechargeActivity.handler.obtainMessage(1);
        msg.getData().putBoolean("RESULT", true);
        msg.sendToTarget();
        // The record goes into a one-element list even when it is null.
        List<RechargeRecord> records = new ArrayList();
        records.add(record);
        rechargeActivity.database.saveRechargeRecords(records);
        rechargeActivity.database.saveGoldenBalance(rechargeActivity.goldenCount);
    }

    public void onException(TwitterException e, TwitterMethod method)
    {
        android.os.Message message = rechargeActivity.handler.obtainMessage(1);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }
}
