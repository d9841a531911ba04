/*
 * Checks BarCodeActivity's QR round trip. Empty text only shows a toast, while a non-empty text
 * puts a generated bitmap in the image view. scan presses the scan button, runs the
 * CaptureActivity it requests and feeds that activity's result back. The camera frame is a PNG at
 * CaptureActivity.FRAME_FILE in the app's files directory, so each test writes that file before
 * calling scan.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.resources.BarCodeActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.zxing.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class BarCodeTest {

	@Test
	public void makesAQrCodeThatScansBackToItsText() throws Exception {
		BarCodeActivity activity = Robolectric.setupActivity(BarCodeActivity.class);
		ImageView image = (ImageView) activity.findViewById(R.id.iv_qr_image);

		activity.findViewById(R.id.btn_add_qrcode).performClick();
		// Idling the main looper lets the toast post before it is read.
		Host.idle(0);
		assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast());
		assertNull(image.getDrawable());

		((EditText) activity.findViewById(R.id.et_qr_string)).setText("Lead21 QR");
		activity.findViewById(R.id.btn_add_qrcode).performClick();
		Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertNotNull(code);

		// The picture that stands in for the camera's frame is the code just made.
		File frame = new File(activity.getFilesDir(), CaptureActivity.FRAME_FILE);
		try (FileOutputStream out = new FileOutputStream(frame)) {
			// PNG keeps every pixel, so the scanner reads exactly the generated code.
			code.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals("Lead21 QR", scan(activity));
	}

	@Test
	public void aFrameWithoutACodeLeavesTheResult() throws Exception {
		BarCodeActivity activity = Robolectric.setupActivity(BarCodeActivity.class);
		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Opaque white everywhere: a frame with nothing to decode.
		blank.eraseColor(0xffffffff);
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), CaptureActivity.FRAME_FILE))) {
			blank.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An empty result means a failed scan leaves the result view untouched instead of writing
		// an error into it.
		assertEquals("", scan(activity));
	}

	private static String scan(BarCodeActivity activity) {
		activity.findViewById(R.id.btn_scan_barcode).performClick();
		// The button must use startActivityForResult. Its intent builds CaptureActivity, whose
		// result is set by the time setup returns and is then passed back with receiveResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		shadowOf(activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return ((TextView) activity.findViewById(R.id.tv_scan_result)).getText().toString();
	}
}
