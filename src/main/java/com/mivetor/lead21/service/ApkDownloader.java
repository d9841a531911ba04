/*
 * Each start request runs its own worker thread, which downloads to a file and then opens the
 * installer. The URL stays in downloadMap exactly as long as that thread runs, so a repeated
 * request for the same URL is ignored and other screens can see that a download is under way. Once
 * the thread ends, in success or failure, the service stops itself for that start id.
 */
package com.mivetor.lead21.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import twitter4j.ApkInfo;

/**
 * The LEAD_VERSION_UPGRADE service: downloads the offered APK (ApkInfo under "APP_KEY") into the
 * data path and hands it to the package installer. Running downloads are listed by URL.
 */
public class ApkDownloader extends Service {

	/**
	 * Synchronized because worker threads remove entries while the main thread reads and adds
	 * them.
	 */
	private static final Map<String, ApkInfo> downloadMap = Collections
			.synchronizedMap(new HashMap<String, ApkInfo>());

	public static Map<String, ApkInfo> getDownloadMap() {
		return downloadMap;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final ApkInfo apkInfo = intent == null ? null : (ApkInfo) intent.getSerializableExtra("APP_KEY");
		// A missing intent or ApkInfo, an empty URL, or a URL already downloading ends the request
		// with no work.
		if (apkInfo == null || TextUtils.isEmpty(apkInfo.url) || downloadMap.containsKey(apkInfo.url)) {
			return START_NOT_STICKY;
		}
		downloadMap.put(apkInfo.url, apkInfo);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					install(download(apkInfo));
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from the HTTP status to starting the installer, shows one
					// toast.
					ErrorToast.show(R.string.upgrade_download_failed);
				} finally {
					downloadMap.remove(apkInfo.url);
					// stopSelf with this start id leaves the service running if a newer start
					// arrived meanwhile.
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	private File download(ApkInfo apkInfo) throws Exception {
		// The file name depends only on versionCode, so a later download of the same version
		// overwrites it.
		File apk = new File(NetworkUtils.getDataPath(), "lead21_" + apkInfo.versionCode + ".apk");
		HttpURLConnection connection = (HttpURLConnection) new URL(apkInfo.url).openConnection();
		InputStream in = null;
		OutputStream out = null;
		try {
			// Any status but 200 fails before the file is opened.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			in = connection.getInputStream();
			out = new FileOutputStream(apk);
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			connection.disconnect();
		}
		return apk;
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is required because a Service, not an Activity, starts the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
