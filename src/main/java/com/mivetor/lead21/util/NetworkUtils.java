/*
 * A grab bag of static helpers. It checks connectivity through ConnectivityManager, keeps a
 * one-time guide flag in private shared preferences, answers fixed install facts such as the
 * channel and the book data directory, and supplies small view utilities: dip conversion, number
 * highlighting in text, and drawing a view into a bitmap. Most methods are independent; those
 * without a Context parameter use the LeadApplication instance.
 */
package com.mivetor.lead21.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.mivetor.lead21.resources.LeadApplication;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network state, install facts (guide flag, channel, paths) and small view helpers.
 */
public class NetworkUtils {
	/**
	 * The private preferences file that holds the guide flag.
	 */
	private static final String PREFS = "lead21";
	private static final String KEY_GUIDE_SHOWN = "guide_shown";
	/** The channel this build is published on; upgrades are offered for it only. */
	private static final String CHANNEL_ID = "1";
	/**
	 * Matches whole or decimal numbers with an optional percent sign, e.g. in "Save 12.5% today"
	 * it matches "12.5%".
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?%?");

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True on the first launch only: the guide is shown once. */
	public static boolean shouldShowGuide(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_GUIDE_SHOWN, false)) {
			return false;
		}
		// The flag is written before true is returned, so the guide is offered once even if it is
		// never finished. commit writes synchronously, so the flag is stored by the time this
		// method returns.
		prefs.edit().putBoolean(KEY_GUIDE_SHOWN, true).commit();
		return true;
	}

	public static String getChannelId() {
		return CHANNEL_ID;
	}

	/** Where books are unpacked and downloads kept. */
	public static String getDataPath() {
		File dir = new File(LeadApplication.getInstance().getFilesDir(), "books");
		// Called on every request. An existing directory is fine, and the mkdirs result is not
		// checked.
		dir.mkdirs();
		return dir.getPath();
	}

	public static File getCacheDir() {
		return LeadApplication.getInstance().getCacheDir();
	}

	public static boolean fileExists(String path) {
		// A null or empty path is false without touching the file system.
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags of 0 ask only whether the package exists; NameNotFoundException means it is
			// not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The numbers in the text (a trailing % included) in the colour, at sizePercent of the text size. */
	public static CharSequence highlightText(String text, int sizePercent, int color) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = NUMBER.matcher(text);
		while (matcher.find()) {
			// Each match gets its own span objects, because setting a span instance again would
			// move it rather than copy it.
			spannable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// sizePercent 150 gives a factor of 1.5, so the numbers are drawn at one and a half
			// times the text size.
			spannable.setSpan(new RelativeSizeSpan(sizePercent / 100f), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/** Draws the view into a bitmap; with alpha the background stays transparent. */
	public static Bitmap takeScreenshot(View view, boolean alpha) {
		// A view that has not been laid out measures 0, and createBitmap rejects zero sizes, so
		// each side is at least 1 pixel.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		// RGB_565 has no alpha channel, so without alpha, transparent parts of the view cannot
		// stay transparent.
		Bitmap bitmap = Bitmap.createBitmap(width, height, alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
