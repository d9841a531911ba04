/*
 * Drives account flows end to end under Robolectric: real activities are started, fields are typed
 * and buttons clicked, and results are checked on three sides. Those sides are the activity result
 * and the LeadApplication session, the AccountDatabase, and the server, which Host reaches through
 * lead() calls. Host.await polls a condition and Host.idle lets queued work run, so asynchronous
 * server replies finish before an assertion. Accounts are named from System.nanoTime, so runs do
 * not collide. Helpers at the end either log in through the login screen (login, loginScreen) or
 * ask the server directly without touching the app's session (takes, onServer).
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.Collections;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.EditProfileActivity;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.LoginActivity;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.RegisterActivity;
import com.mivetor.lead21.resources.SettingActivity;
import com.mivetor.lead21.resources.UpdatePwdActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;

import twitter4j.Book;
import twitter4j.LeadServer;
import twitter4j.TwitterException;
import twitter4j.UserSession;

/** Register, log in (password and third-party), log out, change password, edit profile, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Test
	public void registerSignsTheNewAccountInAndDropsTheOldUsersData() throws Exception {
		// A cart row that exists before registration; the test later expects it to be gone.
		AccountDatabase db = db(); // another user's cart
		Book inCart = new Book();
		inCart.bookId = "B0002";
		db.saveCartBooks(Collections.singletonList(inCart));

		// A unique name, so the server treats it as a new account.
		String account = "u" + System.nanoTime();
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.register_account, account, R.id.register_password, "pw1");
		// The agreement box must be ticked before register_button sends anything.
		click(register, R.id.register_agree);
		click(register, R.id.register_button);
		assertTrue(Host.await(register::isFinishing));

		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The screen hands the new session back under the extra "RESULT".
		UserSession session = (UserSession) shadowOf(register).getResultIntent().getSerializableExtra("RESULT");
		assertEquals(session.sessionId, LeadApplication.getInstance().getUserSession().sessionId);
		// The account row is written asynchronously, so the check waits for it.
		assertTrue(Host.await(() -> session.uid.equals(db.loadAccount().uid)));
		assertTrue(db.queryCartBooks().isEmpty());
		// Logging in with the same password proves the server stored the account under the uid it
		// returned.
		assertEquals(session.uid, login(account, "pw1").uid);
	}

	@Test
	public void loginStoresTheSessionAndTheLoginScreenKeepsTheAccount() throws Exception {
		String account = newAccount("pw2");
		// Waits until the screen closes or shows "Login failed.".
		LoginActivity login = loginScreen(account, "pw2");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		UserSession session = (UserSession) shadowOf(login).getResultIntent().getSerializableExtra("RESULT");
		assertEquals(session.sessionId, LeadApplication.getInstance().getUserSession().sessionId);
		assertTrue(Host.await(() -> session.sessionId.equals(db().loadAccount().sessionId)));
		// A fresh login screen must come up pre-filled with the last account and password.
		LoginActivity again = start(LoginActivity.class);
		assertEquals(account, text(again, R.id.login_account));
		assertEquals("pw2", text(again, R.id.login_password));
	}

	@Test
	public void thirdPartyLoginSignsInTheAccountTiedToThePlatformUser() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// The third-party login replies with a fixed platform user, whose nickname and ids are
		// asserted next.
		click(login, R.id.login_sina);
		assertTrue(Host.await(login::isFinishing));

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		UserSession session = LeadApplication.getInstance().getUserSession();
		assertEquals("Sina reader", session.nickName);
		assertEquals("sinaweibo", session.thirdPartyName);
		assertEquals("sina-1001", session.thirdPartyUid);
		// the platform's nickname went on to the server (ProfileUpdateListener stores its answer)
		assertTrue(Host.await(() -> "Sina reader".equals(db().loadAccount().nickName)));
		// The server-side copy also carries the platform nickname, not only the local row.
		assertEquals("Sina reader", onServer(session).nickName);

		LeadApplication.getInstance().setUserSession(null);
		// Signing in with the same platform user after signing out must yield the same uid, not a
		// second account.
		LoginActivity second = start(LoginActivity.class);
		click(second, R.id.login_sina);
		assertTrue(Host.await(second::isFinishing));
		assertEquals(session.uid, LeadApplication.getInstance().getUserSession().uid);

		// QQ: the platform's picture is downloaded and uploaded as the user's photo
		LeadApplication.getInstance().setUserSession(null);
		LoginActivity qq = start(LoginActivity.class);
		click(qq, R.id.login_qq);
		assertTrue(Host.await(qq::isFinishing));
		UserSession user = LeadApplication.getInstance().getUserSession();
		// Right after login, the photo URL still points at the platform picture under the server
		// base URL.
		assertEquals(LeadServer.getInstance().getBaseUrl() + "/avatars/qzone-1001.png", user.imgUrlMedium);
		// Once the upload finishes, the server-side URL moves under /photos/; the byte comparison
		// then shows the uploaded file is the same picture.
		assertTrue(Host.await(() -> onServer(user).imgUrlMedium.contains("/photos/")));
		assertArrayEquals(IOUtils.toByteArray(new URL(user.imgUrlMedium)), IOUtils.toByteArray(new URL(onServer(user).imgUrlMedium)));
	}

	@Test
	public void logoutAsksFirstThenEndsTheSessionOnTheServerAndLocally() throws Exception {
		UserSession session = login(newAccount("pw3"), "pw3");
		SettingActivity setting = start(SettingActivity.class);
		click(setting, R.id.setting_logout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first tap only asks; nothing ends until the dialog is answered.
		assertEquals("Log out of this account?", ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText());
		// The left button cancels: the dialog closes, the screen stays, and the session is
		// unchanged.
		dialog.findViewById(R.id.custom_dialog_left).performClick(); // cancel
		Host.idle(500);
		assertFalse(dialog.isShowing() || setting.isFinishing());
		assertEquals(session.sessionId, LeadApplication.getInstance().getUserSession().sessionId);

		click(setting, R.id.setting_logout);
		// The right button confirms logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		assertTrue(Host.await(setting::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertNull(LeadApplication.getInstance().getUserSession());
		// Logout clears both the in-memory session and the stored account row.
		assertNull(db().loadAccount());
		// A server call with the old session now fails with the status code this test expects, so
		// the session ended on the server too.
		assertEquals(20118, ((TwitterException) Host.call(a -> Host.lead().getSingleBase(session.sessionId, session.uid, a))).getStatusCode());
	}

	@Test
	public void changePasswordMasksTogetherAndOnlyTheNewPasswordLogsIn() throws Exception {
		String account = newAccount("old4");
		login(account, "old4");
		UpdatePwdActivity update = start(UpdatePwdActivity.class);
		// The first toggle shows all three fields and the second masks all three again, so they
		// switch together.
		click(update, R.id.update_pwd_visible);
		assertEquals(0, masked(update));
		click(update, R.id.update_pwd_visible);
		assertEquals(3, masked(update));

		// type fills id/text pairs in order: old, new and repeat.
		type(update, R.id.update_pwd_old, "old4", R.id.update_pwd_new, "new4", R.id.update_pwd_repeat, "new4");
		click(update, R.id.update_pwd_submit);
		assertTrue(Host.await(update::isFinishing));
		assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

		// After the change, only the new password logs in and the old one fails.
		assertNotNull(login(account, "new4"));
		assertNull(login(account, "old4"));
	}

	@Test
	public void editedNicknameReachesTheServerTheProfileAndTheGrid() throws Exception {
		UserSession session = login(newAccount("pw5"), "pw5");
		// The grid is started before the profile so that both screens are alive when the nickname
		// changes.
		UserBookBrowseActivity grid = start(UserBookBrowseActivity.class);
		ProfileTabActivity profile = start(ProfileTabActivity.class);
		click(profile, R.id.header_view_container);
		// The intent is captured before Host.next takes the started activity, so it can be fed
		// back as the request in receiveResult.
		Intent asked = shadowOf(profile).peekNextStartedActivity();
		EditProfileActivity edit = Host.next(profile);
		String nickname = "Nick" + System.nanoTime() % 1000;
		type(edit, R.id.edit_profile_nickname, nickname);
		click(edit, R.id.edit_profile_save);
		assertTrue(Host.await(edit::isFinishing));

		// Delivers the edit screen's result to the profile by hand, as the system would on return.
		shadowOf(profile).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		Host.idle(500);
		assertEquals(nickname, ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
		assertEquals(nickname, ((TextView) grid.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals(nickname, onServer(session).nickName);
		// Editing the profile keeps the same session; it does not sign the user in again.
		assertEquals(session.sessionId, LeadApplication.getInstance().getUserSession().sessionId);
	}

	@Test
	public void aNewLoginElsewhereEndsTheOlderSessionWithTheSingleLoginDialog() throws Exception {
		// signed in from the profile, whose login screen then closes: the profile in front gets the dialog
		String first = newAccount("pw0");
		// Set up by hand so the tab can be paused while the login screen is in front and resumed
		// after it closes, as in real navigation.
		ActivityController<ProfileTabActivity> tab = Robolectric.buildActivity(ProfileTabActivity.class).setup();
		ProfileTabActivity profile = tab.get();
		click(profile, R.id.header_view_container);
		tab.pause();
		LoginActivity login = Host.next(profile);
		Host.logIn(login, first, "pw0");
		tab.resume();
		// Signing in directly on the server takes over the account and leaves the profile's
		// session stale.
		assertTrue(takes(first, "pw0"));
		// Any server call with the stale session makes the app discover the takeover.
		click(profile, R.id.btn_go_exam);
		assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// The dialog belongs to the profile activity in front, not to a closed screen.
		assertSame(profile, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		// Confirming the dialog leads to the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		String account = newAccount("pw6");
		login(account, "pw6");
		UpdatePwdActivity update = start(UpdatePwdActivity.class);
		// Another sign-in of the same account while the password screen is open; the toast history
		// is cleared so the check below sees only new toasts.
		assertTrue(takes(account, "pw6")); // the same account signs in elsewhere
		ShadowToast.reset();

		type(update, R.id.update_pwd_old, "pw6", R.id.update_pwd_new, "x6", R.id.update_pwd_repeat, "x6");
		click(update, R.id.update_pwd_submit);
		assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Host.context().getString(R.string.single_login_dialog_msg),
				((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
		// After the takeover, the app is signed out and flagged as kicked out, and the nickname
		// event account is emptied.
		assertNull(LeadApplication.getInstance().getUserSession());
		assertTrue(LeadApplication.getInstance().isKickedOut());
		assertEquals("", NicknameEvents.getAccount());
		assertNull(ShadowToast.getTextOfLatestToast()); // no "could not be changed" on top

		dialog.findViewById(R.id.custom_dialog_right).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(LoginActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
		// Signed out, the settings screen closes on start, while the login screen stays open.
		assertTrue(start(SettingActivity.class).isFinishing());
		assertFalse(start(LoginActivity.class).isFinishing());
		// The old password still works, so the refused change did nothing on the server.
		assertTrue(takes(account, "pw6")); // the refused call changed nothing
	}

	@Test
	public void rulesRefuseBeforeSendingAndShowTheServersAnswer() throws Exception {
		String account = newAccount("pw7");
		// register: without agreement or with an empty field nothing is sent; a taken account is refused
		String fresh = "u" + System.nanoTime();
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.register_account, fresh, R.id.register_password, "pw");
		// Clicked before the agreement box is ticked, so the first toast must be the agreement
		// notice.
		click(register, R.id.register_button);
		Host.idle(500);
		assertEquals("Please agree to the user agreement first.", ShadowToast.getTextOfLatestToast());
		click(register, R.id.register_agree);
		// With the agreement ticked, an empty password is the next thing refused.
		type(register, R.id.register_password, "");
		click(register, R.id.register_button);
		Host.idle(500);
		assertEquals("Please enter an account and a password.", ShadowToast.getTextOfLatestToast());
		// Neither click sent a request, so the fresh account does not exist on the server.
		assertFalse(takes(fresh, "pw"));
		// The existing account's name is reused here, so the server refuses it as taken.
		type(register, R.id.register_account, account, R.id.register_password, "pw");
		click(register, R.id.register_button);
		assertTrue(Host.await(() -> "This account is already taken.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(register.isFinishing());
		// The existing account keeps its own password after the refused registration.
		assertTrue(takes(account, "pw7"));

		// login: wrong password, unknown account, empty field
		assertNull(login(account, "wrong"));
		assertNull(login("nobody" + System.nanoTime(), "pw7"));
		// Cleared so that only the empty-field toast from the next click is read.
		ShadowToast.reset();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_account, account, R.id.login_password, "");
		click(login, R.id.login_button);
		Host.idle(500);
		assertEquals("Please enter your account and password.", ShadowToast.getTextOfLatestToast());
		assertNull(LeadApplication.getInstance().getUserSession());

		// change password: mismatched repeat is refused here, a wrong old password by the server
		login(account, "pw7");
		UpdatePwdActivity update = start(UpdatePwdActivity.class);
		// A mismatched repeat is caught on the device, with no server call.
		type(update, R.id.update_pwd_old, "pw7", R.id.update_pwd_new, "n1", R.id.update_pwd_repeat, "n2");
		click(update, R.id.update_pwd_submit);
		Host.idle(500);
		assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
		// The new field still holds n1 from the last typing, so only the old password is wrong now
		// and the server refuses it.
		type(update, R.id.update_pwd_old, "bad", R.id.update_pwd_repeat, "n1");
		click(update, R.id.update_pwd_submit);
		assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast().startsWith("The password could not be changed")));
		assertFalse(update.isFinishing());
		assertTrue(takes(account, "pw7"));
	}

	// ---- helpers

	private static <T extends Activity> T start(Class<T> type) throws Exception {
		return Host.start(new Intent(Host.context(), type));
	}

	/** Fills the fields: id, text, id, text... */
	private static void type(Activity activity, Object... idsAndTexts) {
		// Steps two at a time over id/text pairs; an odd number of arguments makes the last i + 1
		// fall outside the array.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int masked(Activity update) {
		int n = 0;
		// Counts how many of the three password fields are masked: 3 means all hidden, 0 means all
		// shown.
		for (int id : new int[] { R.id.update_pwd_old, R.id.update_pwd_new, R.id.update_pwd_repeat }) {
			n += ((EditText) update.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod ? 1 : 0;
		}
		return n;
	}

	/** The user as the server has it now. */
	private static UserSession onServer(UserSession session) {
		// Asks the server directly with the session's id and uid, bypassing the app.
		return (UserSession) Host.call(a -> Host.lead().getSingleBase(session.sessionId, session.uid, a));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AccountDatabase db() {
		return AccountDatabase.getInstance(Host.context());
	}

	/** A fresh account; the app stays signed out. */
	private static String newAccount(String password) {
		String account = "u" + System.nanoTime();
		// Registered through Host rather than the register screen, so no session is set in the
		// app.
		Host.register(account, password);
		return account;
	}

	/** Whether the server takes this account and password (a login of its own, the app's session aside). */
	private static boolean takes(String account, String password) {
		// A login of its own: true only when the call delivers a UserSession, and the app's
		// current session is left as it was.
		return Host.call(a -> Host.lead().login(account, password, a)) instanceof UserSession;
	}

	/** Logs in on the login screen and waits until it closes or shows "Login failed.". */
	private static LoginActivity loginScreen(String account, String password) throws Exception {
		// Reset first so that a "Login failed." toast from an earlier attempt cannot end the wait
		// at once.
		ShadowToast.reset();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_account, account, R.id.login_password, password);
		click(login, R.id.login_button);
		assertTrue(Host.await(() -> login.isFinishing() || "Login failed.".equals(ShadowToast.getTextOfLatestToast())));
		return login;
	}

	/** The session after logging in on the login screen, or null when it failed. */
	private static UserSession login(String account, String password) throws Exception {
		// A screen that did not close means the login failed, which gives null.
		return loginScreen(account, password).isFinishing() ? LeadApplication.getInstance().getUserSession() : null;
	}
}
