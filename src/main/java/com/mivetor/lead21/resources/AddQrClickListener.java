package com.mivetor.lead21.resources;

import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.WriterException;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.zxing.encoding.QrCodeEncoder;

class AddQrClickListener implements View.OnClickListener {

    final BarCodeActivity activity;

    AddQrClickListener(BarCodeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            String content = activity.qrInput.getText().toString();
            // Empty text shows an error instead of encoding; 350 is passed as the size. An
            // encoding error clears the image and says so.
            if (!content.equals("")) {
                Bitmap bmp = QrCodeEncoder.encode(content,
                        350);
                activity.qrImage.setImageBitmap(bmp);
            } else {
                ErrorToast.show("Text can not be empty");
            }
        } catch (WriterException e) {
            e.printStackTrace();
            activity.qrImage.setImageBitmap(null);
            ErrorToast.show("Text can not be encoded");
        }
    }

}
