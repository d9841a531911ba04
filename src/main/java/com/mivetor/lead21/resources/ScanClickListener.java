/*
 * Opens CaptureActivity for a result with request code 0 on click; the scan comes back through
 * BarCodeActivity's onActivityResult under that code.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.view.View;

import com.mivetor.lead21.zxing.activity.CaptureActivity;

class ScanClickListener implements View.OnClickListener {

    final BarCodeActivity activity;

    ScanClickListener(BarCodeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity,
                CaptureActivity.class);
        activity.startActivityForResult(intent, 0);
    }

}
