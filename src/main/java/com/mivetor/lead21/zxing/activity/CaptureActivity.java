/*
 * Reads the picture FRAME_FILE from the app's files dir, looks for a barcode in it with ZXing, and
 * finishes at once with either the decoded text or a cancel, without showing a screen. decode does
 * the image work and is package-visible, so it can be called without starting the activity.
 */
package com.mivetor.lead21.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scan screen. The camera is a device: the picture FRAME_FILE in the app's files dir stands in
 * for its frame. A code found in it comes back under "result" with RESULT_OK; a picture without a
 * code, or no picture, returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	public static final String FRAME_FILE = "camera_frame.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Decoding runs synchronously on the main thread inside onCreate.
		String text = decode(new File(getFilesDir(), FRAME_FILE));
		if (text != null) {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		// The result is set before finish, so the caller receives it in onActivityResult.
		finish();
	}

	static String decode(File frame) {
		// decodeFile returns null for a missing or undecodable file, and that ends in
		// RESULT_CANCELED.
		Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Fills ARGB ints row by row with stride width, the layout RGBLuminanceSource reads.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER trades speed for a more thorough search of the picture.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// MultiFormatReader tries every format it supports; HybridBinarizer turns luminance
			// into the black and white grid the readers work on.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (NotFoundException e) {
			// No code found becomes null, which onCreate reports as a cancel.
			return null;
		}
	}
}
