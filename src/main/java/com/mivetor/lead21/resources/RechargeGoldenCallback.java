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

    public void rechargeGolden(RechargeRecord paramRechargeRecord)
    {
        // Only a record with wealthType 1000 updates goldenCount; otherwise the old count is kept
        // and saved again below.
        if ((paramRechargeRecord != null) && (paramRechargeRecord.wealthType == 1000L)) {
            rechargeActivity.goldenCount = (long) paramRechargeRecord.goldenBalance;
        }
        android.os.Message msg = rechargeActivity.handler.obtainMessage(1);
        msg.getData().putBoolean("RESULT", true);
        msg.sendToTarget();
        // A null record is still added and passed to saveRechargeRecords.
        List<RechargeRecord> localList = new ArrayList();
        localList.add(paramRechargeRecord);
        rechargeActivity.database.saveRechargeRecords(localList);
        // Stored as a float, large counts lose exactness, e.g. 16777217 is saved as 16777216.
        rechargeActivity.database.saveGoldenBalance((float)rechargeActivity.goldenCount);
    }

    public void onException(TwitterException paramTwitterException, TwitterMethod paramTwitterMethod)
    {
        android.os.Message localMessage = rechargeActivity.handler.obtainMessage(1);
        localMessage.getData().putBoolean("RESULT", false);
        localMessage.getData().putInt("ERROR_CODE", paramTwitterException.getStatusCode());
        localMessage.sendToTarget();
    }
}
