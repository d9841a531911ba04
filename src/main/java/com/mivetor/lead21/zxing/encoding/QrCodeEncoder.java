/*
 * Encodes a string as a QR code with ZXing and copies the resulting bit matrix into an ARGB
 * bitmap, one pixel per matrix cell.
 */
package com.mivetor.lead21.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a QR code, black on white, size x size pixels.
 */
public final class QrCodeEncoder {

	/**
	 * Static use only; the class cannot be instantiated.
	 */
	private QrCodeEncoder() {
	}

	public static Bitmap encode(String content, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Encodes the text as UTF-8, so non-ASCII content survives a scan by a UTF-8 reader.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		// Uses the matrix's own dimensions rather than size, because the writer returns a larger
		// matrix when the content needs more modules than size allows.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index y * width + x matches the stride width passed to setPixels; set
				// cells are opaque black and the rest opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
