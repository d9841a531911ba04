/*
 * Follows an upgrade from the offer dialog on the user book grid to a finished download. Pressing
 * the right button starts the LEAD_VERSION_UPGRADE service, which resolves to ApkDownloader and is
 * then run by hand. ApkDownloader's download map is shared state: while a download is listed
 * there, a newly started grid makes no upgrade check. Once the download ends, the file is on disk,
 * an install intent has been started, and a new grid offers the upgrade again.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipFile;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.UserBookBrowseActivity;
import com.mivetor.lead21.service.ApkDownloader;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.ApkInfo;

/** The upgrade offered on the book grid, downloaded by the LEAD_VERSION_UPGRADE service. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {

	@Test
	public void upgradeNowDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		Dialog offer = offer();
		assertTrue(((TextView) offer.findViewById(R.id.custom_dialog_title)).getText().toString().equals("New version"));
		// The right button accepts the offer; the intent it starts is checked against
		// ApkDownloader in the package manager.
		offer.findViewById(R.id.custom_dialog_right).performClick();
		Intent intent = shadowOf((android.app.Application) Host.context()).getNextStartedService();
		assertEquals("android.intent.action.LEAD_VERSION_UPGRADE", intent.getAction());
		assertEquals(ApkDownloader.class.getName(), Host.context().getPackageManager().resolveService(intent, 0).serviceInfo.name);
		ApkInfo apk = (ApkInfo) intent.getSerializableExtra("APP_KEY");

		Map<String, ApkInfo> running = ApkDownloader.getDownloadMap();
		// The download is saved as lead21_<versionCode>.apk in the data path.
		File file = new File(NetworkUtils.getDataPath(), "lead21_" + apk.versionCode + ".apk");
		// Holding the map's lock keeps the finished download listed until the test lets go.
		synchronized (running) {
			Robolectric.buildService(ApkDownloader.class, intent).create().startCommand(0, 1);
			// While a download runs, the map lists it under the APK's url.
			assertTrue(running.containsKey(apk.url));
			// The download is complete once the file is as long as fileSize.
			assertTrue(Host.await(() -> file.length() == apk.fileSize));
			// while it runs, a grid makes no upgrade check of its own
			int dialogs = ShadowDialog.getShownDialogs().size();
			Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
			long until = System.currentTimeMillis() + 1000;
			// Waits a full second, so that a late check would have time to show a dialog.
			Host.await(() -> System.currentTimeMillis() > until);
			// The grid showed no new dialog.
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		}
		// Once the lock is released, the finished download leaves the map.
		assertTrue(Host.await(running::isEmpty));
		try (ZipFile zip = new ZipFile(file)) {
			// The file is a zip that contains META-INF/lead21.txt.
			assertTrue(zip.getEntry("META-INF/lead21.txt") != null);
		}
		Intent install = shadowOf((android.app.Application) Host.context()).getNextStartedActivity();
		// The finished file is handed to the installer as a file URI with the APK MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// done: the next grid offers the upgrade again
		offer();
	}

	private static Dialog offer() throws Exception {
		// Counts the dialogs first, so that only a dialog shown by this grid passes the wait.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		assertTrue(Host.await(() -> ShadowDialog.getShownDialogs().size() > dialogs));
		return ShadowDialog.getLatestDialog();
	}
}
