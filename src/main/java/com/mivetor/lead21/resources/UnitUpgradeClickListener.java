/*
 * Accept button of the home screen's upgrade offer: it closes upgradeDialog and starts the
 * download service with the offered ApkInfo.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

import twitter4j.ApkInfo;

class UnitUpgradeClickListener implements View.OnClickListener {

    final UnitBrowseActivity activity;

    final ApkInfo apkInfo;

    UnitUpgradeClickListener(UnitBrowseActivity activity, ApkInfo apkInfo) {
        super();
        this.activity = activity;
        this.apkInfo = apkInfo;
    }

    @Override
    public void onClick(View v) {
        activity.upgradeDialog.dismiss();
        // The download runs in a service started by this custom action, with the ApkInfo passed
        // under APP_KEY.
        Intent intent = new Intent("android.intent.action.LEAD_VERSION_UPGRADE");
        // setPackage keeps the implicit action inside this app; newer Android versions also refuse
        // implicit service intents without a package.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("APP_KEY", apkInfo);
        activity.startService(intent);
    }

}
