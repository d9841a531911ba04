/*
 * Screen with a scan button, a text field and an image view for QR codes. The two buttons get
 * ScanClickListener and AddQrClickListener, and onActivityResult writes the returned text into
 * resultView.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.a.b_2;

public class BarCodeActivity extends Activity{

    private TextView resultView;
    
    EditText qrInput;
    ImageView qrImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        resultView = (TextView) this.findViewById(R.id.tv_scan_result);
        // The views are looked up once, after setContentView, and kept for the click listeners and
        // for showing results.
        qrInput = (EditText)findViewById(R.id.et_qr_string);
        qrImage = (ImageView)findViewById(R.id.iv_qr_image);
        
        Button scanBarCodeButton = (Button) this.findViewById(R.id.btn_scan_barcode);
        scanBarCodeButton.setOnClickListener(new ScanClickListener(this));
        
        Button addQrButton = (Button) this.findViewById(R.id.btn_add_qrcode);
        addQrButton.setOnClickListener(new AddQrClickListener(this));
    }

    /**
     * Shows the returned "result" text when the result code is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            // The request code is not checked, so any screen started from here that ends with
            // RESULT_OK has its "result" extra shown.
            if (resultCode == RESULT_OK) {
            	//处理扫描结果（在界面上显示）
                String result = intent.getExtras().getString("result");
                resultView.setText(result);
            }
    }


    @Override
    protected void onResume() {
            super.onResume();
            // Paired with the matching b_2 call in onPause, in the same way BaseActivity does;
            // this class extends Activity directly, not BaseActivity.
            b_2.b(this);
    }
   
    @Override
    protected void onPause() {
            super.onPause();
            b_2.a(this);
    }
}
