/*
 * Opens ProfileTabActivity the way the user does, through the user icon of the book grid, and
 * checks it against accounts prepared on the server through Host: nickname, golden, photo, the
 * four list tabs, exam upload, the signed-out path to login, offline behaviour and closing through
 * settings. Preparation goes through the client directly, so the server knows data that the app's
 * session and AccountDatabase do not hold yet. The assertions then show the profile fetching and
 * storing that data. Most checks poll with Host.await because header and lists fill from
 * background replies. The helpers read tab adapters and write into AccountDatabase and the exam
 * table through Lead21Provider.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.indicator.TabPageIndicator;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.LoginActivity;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.SettingActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;

import twitter4j.ExamResult;
import twitter4j.UserSession;
import twitter4j.Wealth;

/** The profile opened from the book grid's user icon. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void signedInShowsTheServersProfileGoldenTabsAndAvatar() throws Exception {
		// register rather than signIn, so the app's session is set only after the server-side
		// changes below.
		UserSession session = Host.register("u" + System.nanoTime() + "@mail.test", "pw");
		// Every request here changes only the server's data; the app holds no session yet.
		Host.buy(session, "B0002");
		Host.giveGolden(session, 30);
		Host.ask(r -> Host.lead().activityGetTicket(session.sessionId, 1, r));
		// The upload file is an 8x8 PNG written into the cache dir.
		File photo = photo();
		Host.ask(r -> Host.lead().updatePhoto(session.sessionId, photo, r));
		// the server knows a nickname that the app's copy of the session does not have yet
		Host.ask(r -> Host.lead().editProfile(session.sessionId, "Kim", 0, r));
		// The app gets the session only now, still without the nickname set on the server just
		// above.
		LeadApplication.getInstance().setUserSession(session);

		ActivityController<ProfileTabActivity> controller = fromGrid();
		ProfileTabActivity profile = controller.get();
		// Both values must show: Kim from the server's profile and 30 from the golden given above.
		assertTrue(Host.await(() -> "Kim".equals(text(profile, R.id.user_name)) && "30".equals(text(profile, R.id.coin_view))));
		// The app's session is replaced by a merged one: the server's nickname with the original
		// sessionId.
		UserSession merged = LeadApplication.getInstance().getUserSession();
		assertEquals("Kim", merged.nickName);
		assertEquals(session.sessionId, merged.sessionId);
		// The merge is also stored: the account row and the wealth list in AccountDatabase carry
		// the new values.
		assertEquals("Kim", AccountDatabase.getInstance(profile).loadAccount().nickName);
		assertEquals(30, (int) AccountDatabase.getInstance(profile).queryWealthList().get(0).wealth_count);
		// the photo loaded from the file server, drawn round (not the transparent placeholder)
		assertTrue(Host.await(() -> ((ImageView) profile.findViewById(R.id.header_photo)).getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable));
		// The exam button is visible because this new account has no exam result yet.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_go_exam).getVisibility());

		TabPageIndicator indicator = (TabPageIndicator) profile.findViewById(R.id.indicator);
		// The tab titles appear in this order as consecutive lines of the text dump.
		assertTrue(Host.texts(profile).contains("Experience\nGrowth\nPurchases\nActivities\n"));
		// Tab indexes follow the title order, and each list is read from the adapter of that
		// page's fragment.
		assertTrue(Host.await(() -> items(profile, 0).contains("Discount week") && items(profile, 1).contains("Bought Sam and the Sun")
				&& items(profile, 2).contains("Sam and the Sun, 4.0 yuan") && items(profile, 3).contains("Welcome gift")));
		// Clicking the third title moves the pager to page 2 and selects that title.
		indicator.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) profile.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(indicator.getChildAt(2).isSelected());
		// a gain is listed once per open profile: closing it lets the next one list them again
		controller.pause().stop().destroy();
		// A new profile from a new grid must list the Growth entry again after the first profile
		// was destroyed.
		ProfileTabActivity again = fromGrid().get();
		assertTrue(Host.await(() -> items(again, 1).contains("Bought Sam and the Sun")));
	}

	@Test
	public void storedExamResultsAreUploadedAndAPassedExamHidesTheExamButton() throws Exception {
		UserSession session = Host.signIn();
		// Both rows go into the local exam table before the profile opens; only exam 1 is known to
		// the server.
		storeExam(1, "S", 80);
		storeExam(99, "A", 10);

		ProfileTabActivity profile = fromGrid().get();
		// no nickname and no email: the name falls back to the uid
		assertEquals(session.uid, text(profile, R.id.user_name));
		// only a successful upload deletes its row: the server knows no exam 99
		assertTrue(Host.await(() -> storedExams().equals("[99]")));
		// The uploaded row arrives on the server as stored; level is not among the stored columns,
		// so its 1 is set by the server.
		ExamResult result = (ExamResult) ((List<?>) Host.ask(r -> Host.lead().getExamResults(session.sessionId, r))).get(0);
		assertEquals(1, result.examId);
		assertEquals(80, result.score);
		assertEquals("S", result.stage);
		assertEquals(1, result.level);

		ProfileTabActivity again = fromGrid().get();
		// A second profile sees exam 1 with score 80 and hides the button as INVISIBLE, not GONE.
		assertTrue(Host.await(() -> again.findViewById(R.id.btn_go_exam).getVisibility() == View.INVISIBLE));
	}

	@Test
	public void signedOutTheHeaderOpensLoginAndTheTabsFillOnceSignedIn() throws Exception {
		String account = "u" + System.nanoTime() + "@mail.test";
		// The account exists on the server, but the app holds no session.
		Host.register(account, "pw");
		LeadApplication.getInstance().setUserSession(null);
		ActivityController<ProfileTabActivity> controller = fromGrid();
		ProfileTabActivity profile = controller.get();
		// Signed out, there is no reply to wait for; 500 ms of looper time lets posted work run
		// before checking that name and tabs stay empty.
		Host.idle(500);
		assertEquals("", text(profile, R.id.user_name));
		// "[]" is also what items returns when the fragment or its view is missing.
		assertEquals("[]", items(profile, 3).toString());

		// The header click asks for LoginActivity, which Host.next starts.
		profile.findViewById(R.id.header_view_container).performClick();
		LoginActivity login = Host.next(profile);
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText("pw");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(Host.await(login::isFinishing));

		// The profile picks up the new session on resume, as it would when returning from login.
		controller.pause().resume();
		// With no nickname set, the name shows the email-style account.
		assertTrue(Host.await(() -> account.equals(text(profile, R.id.user_name)) && items(profile, 3).contains("Discount week")));
	}

	@Test
	public void offlineShowsTheErrorToastAndTheStoredGolden() throws Exception {
		Host.signIn();
		storeGolden(12);
		// With no active network, the profile shows the error toast and keeps the stored golden.
		shadowOf((ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Started directly, not through the grid, with no extras.
		ProfileTabActivity profile = Host.start(new Intent(Host.context(), ProfileTabActivity.class));
		// 12 comes from storeGolden above, read from AccountDatabase.
		assertTrue(Host.await(() -> "12".equals(text(profile, R.id.coin_view))));
		assertEquals("Network error, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOkClosesTheProfileToo() throws Exception {
		Host.signIn();
		ProfileTabActivity profile = fromGrid().get();
		// actionbar_right asks for the settings screen, which Host.next starts.
		profile.findViewById(R.id.actionbar_right).performClick();
		SettingActivity settings = Host.next(profile);
		settings.findViewById(R.id.setting_logout).performClick();
		// The right button of the logout dialog confirms; settings then finishes with a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		assertTrue(Host.await(settings::isFinishing));
		// The result handed to the profile makes it finish, which is checked right away without
		// waiting.
		Host.result(settings, profile);
		assertTrue(profile.isFinishing());
	}

	// ---- helpers

	private static ActivityController<ProfileTabActivity> fromGrid() throws Exception {
		// The grid builds the profile's intent, so the profile starts with whatever the grid puts
		// into it.
		UserBookBrowseActivity grid = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		grid.findViewById(R.id.img_btn_user).performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ProfileTabActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is returned rather than the activity, so tests can still drive pause,
		// resume and destroy.
		return Robolectric.buildActivity(ProfileTabActivity.class, intent).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of one tab, item texts joined. */
	private static String items(ProfileTabActivity profile, int tab) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so only
		// pages it has created are found.
		Fragment fragment = profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
		List<String> items = new ArrayList<String>();
		// A page not created yet or without a view gives an empty list.
		if (fragment != null && fragment.getView() != null) {
			ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.profile_list)).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// String.valueOf uses each item's toString, so the checks depend on how the items
				// print.
				items.add(String.valueOf(adapter.getItem(i)));
			}
		}
		return items.toString();
	}

	private static void storeGolden(int count) {
		Wealth golden = new Wealth();
		// The profile shows this entry on coin_view, as the offline test checks.
		golden.wealth_type = 1000;
		golden.wealth_count = count;
		// The entry is stored locally only; the server is not told.
		AccountDatabase.getInstance(Host.context()).saveWealthList(Collections.singletonList(golden));
	}

	private static void storeExam(int examId, String stage, int score) {
		ContentValues values = new ContentValues();
		values.put(AccountDatabase.Columns.EXAM_ID, examId);
		values.put(AccountDatabase.Columns.STAGE, stage);
		values.put(AccountDatabase.Columns.SCORE, score);
		// Rows go in through the content provider with exam id, stage and score only.
		Host.context().getContentResolver().insert(Lead21Provider.EXAM_URI, values);
	}

	private static String storedExams() {
		List<Integer> ids = new ArrayList<Integer>();
		// try-with-resources closes the cursor; only EXAM_ID is read from each row, in the order
		// the provider returns them.
		try (Cursor cursor = Host.context().getContentResolver().query(Lead21Provider.EXAM_URI, AccountDatabase.EXAM_PROJECTION, null, null, null)) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(cursor.getColumnIndexOrThrow(AccountDatabase.ExamColumns.EXAM_ID)));
			}
		}
		// One row with id 99 prints "[99]".
		return ids.toString();
	}

	private static File photo() throws Exception {
		File file = new File(Host.context().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8x8 ARGB image saved as PNG at quality 100; the same file is overwritten on every
			// call.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
