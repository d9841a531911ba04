/*
 * Checks the settings screen: which entries show with and without a signed-in user, the screens
 * those entries open, the version on the about screen, and the upgrade check. The upgrade test
 * fetches the server's offer for an installed version 1, then accepts or declines it in the dialog
 * that opens, and finally sets the installed versionCode to the offered one so that the check
 * reports no newer version. Each start() builds a new settings screen, so the visibility of its
 * entries follows the session at that moment.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.resources.AboutActivity;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.LocalBooksActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.SettingActivity;
import com.mivetor.lead21.resources.UpdatePwdActivity;
import com.mivetor.lead21.util.FileSizeFormatter;

import twitter4j.ApkInfo;
import twitter4j.UserSession;

/** Settings and about: the entries, the version shown, the upgrade check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void entriesOpenTheirScreensAndAboutShowsTheVersion() throws Exception {
		// With no session set, the password change and log out entries are hidden.
		SettingActivity setting = start();
		// signed out: no password change, no log out
		assertEquals(View.GONE, setting.findViewById(R.id.setting_update_pwd).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.setting_logout).getVisibility());

		setting.findViewById(R.id.setting_about).performClick();
		Activity about = Host.next(setting);
		assertEquals(AboutActivity.class, about.getClass());
		assertTrue(Host.texts(about).contains("Version 1.0\n"));
		setting.findViewById(R.id.setting_local_books).performClick();
		assertEquals(LocalBooksActivity.class, Host.next(setting).getClass());

		UserSession session = new UserSession();
		session.uid = "1";
		session.sessionId = "s";
		// With a session set, the next settings screen shows log out and a working password entry.
		LeadApplication.getInstance().setUserSession(session);
		setting = start();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_logout).getVisibility());
		setting.findViewById(R.id.setting_update_pwd).performClick();
		assertEquals(UpdatePwdActivity.class, Host.next(setting).getClass());
	}

	@Test
	public void upgradeCheckOffersANewerVersionAndStartsItsDownload() throws Exception {
		Application app = (Application) Host.context();
		ApkInfo offer = offer();
		SettingActivity setting = start();

		Dialog dialog = askForUpgrade(setting);
		// The offer message gives the download size, formatted by FileSizeFormatter with 2 as its
		// second argument.
		assertEquals("A new version is available (" + FileSizeFormatter.format(offer.fileSize, 2)
				+ " to download). Upgrade now?", text(dialog, R.id.custom_dialog_message));
		assertEquals("Later", text(dialog, R.id.custom_dialog_left));
		dialog.findViewById(R.id.custom_dialog_left).performClick();
		assertFalse(dialog.isShowing());
		// Choosing "Later" only closes the dialog; no download service is started.
		assertNull(shadowOf(app).getNextStartedService());

		dialog = askForUpgrade(setting);
		assertEquals("Upgrade now", text(dialog, R.id.custom_dialog_right));
		dialog.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(dialog.isShowing());
		// "Upgrade now" starts the LEAD_VERSION_UPGRADE service in this package, passing the
		// offered ApkInfo under APP_KEY.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("android.intent.action.LEAD_VERSION_UPGRADE", service.getAction());
		assertEquals(app.getPackageName(), service.getPackage());
		ApkInfo apk = (ApkInfo) service.getSerializableExtra("APP_KEY");
		assertEquals(offer.url, apk.url);
		assertEquals(app.getPackageName(), apk.packageName);

		// the installed version is the offered one: nothing newer
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = offer.versionCode;
		setting.findViewById(R.id.setting_upgrade).performClick();
		assertTrue(Host.await(() -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static SettingActivity start() throws Exception {
		return Host.start(new Intent(Host.context(), SettingActivity.class));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps "check for an upgrade" and waits for the offer dialog. */
	private static Dialog askForUpgrade(Activity setting) {
		setting.findViewById(R.id.setting_upgrade).performClick();
		// The dialog must be showing and have a message view before it counts as the offer.
		assertTrue(Host.await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null));
		return ShadowDialog.getLatestDialog();
	}

	/** What the server stand-in offers to an installed version 1. */
	private static ApkInfo offer() {
		return (ApkInfo) Host.ask(r -> Host.lead().upgrade("", 1, 1, "1", r));
	}
}
