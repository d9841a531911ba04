/*
 * Shared helpers for the Robolectric tests: they build activities through Robolectric controllers,
 * read the texts and results the screens produce, and talk to the server through the app's own
 * AsyncLead client. Every server request goes out with a fresh Reply, whose callback stores the
 * answer in a volatile field. await then polls that field while idling the main looper, for at
 * most ten seconds. call accepts any answer, a TwitterException included, while ask accepts only a
 * success, and the account, purchase and golden helpers are built on ask. signIn changes the
 * session in LeadApplication, which the screens read, while register leaves it alone.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;

import twitter4j.ActivityInfo;
import twitter4j.ApkInfo;
import twitter4j.AsyncLead;
import twitter4j.Book;
import twitter4j.Coupon;
import twitter4j.Exam;
import twitter4j.ExamResult;
import twitter4j.Experience;
import twitter4j.GrowUp;
import twitter4j.LeadServer;
import twitter4j.Order;
import twitter4j.OrderState;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;
import twitter4j.Wealth;

/** Test helper: runs screens as the host does and waits for the app's background replies. */
public final class Host {
	private Host() {
	}

	public static Context context() {
		// Robolectric's application for the current test; package manager, resolver and services
		// are reached through it.
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static Activity launch() throws ClassNotFoundException {
		// getLaunchIntentForPackage gives null when the manifest names no launcher, and start then
		// throws on getComponent.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// The class is loaded from the intent's component name, so the intent must name its target
		// explicitly.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// laid out and takes clicks; the intent becomes its getIntent.
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen that {@code from} asked for last, or returns null when it asked for none. */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent it returns, so a second call sees a later
		// request or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : Host.<T>start(intent);
	}

	/** Hands the result that {@code from} set (setResult) to {@code to}, which started it for a result. */
	public static void result(Activity from, Activity to) {
		// receiveResult matches from's starting intent against the requests that to made, so to
		// must have started from for a result.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Lets the main looper run for the given time. */
	public static void idle(long millis) {
		// Advances the looper clock and runs tasks due within the time; it does not wait for
		// background threads.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds (replies come from background threads). */
	public static boolean await(BooleanSupplier condition) {
		// The deadline is wall-clock time because background replies run on real threads, not on
		// the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each round first runs what those threads posted to the main looper, then tests the
			// condition, then sleeps 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and polling goes on until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// One last check after the deadline; false lets callers fail through assertTrue.
		return condition.getAsBoolean();
	}

	/** The visible texts of a screen, one per line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The visible texts of a dialog, one per line. */
	public static String texts(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// isShown is false when the view or any ancestor is not visible, and returning here keeps
		// the whole hidden subtree out.
		if (!view.isShown()) {
			return;
		}
		// Empty TextViews are skipped, so no blank lines appear; buttons and edit fields count as
		// TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Texts A and B give "A\nB\n", with a newline after the last one, so callers can match
			// several lines in a row.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Waits until the book grid shows its unit's page from the server (stored and bought books show first): a page loader other than before has delivered. */
	public static void awaitPage(FragmentActivity grid, Loader<?> before) {
		LoaderManager loaders = grid.getSupportLoaderManager();
		// Loader 0 must exist, must differ from before and no loader may still be running; with
		// before null the first loader 0 to finish counts.
		assertTrue(await(() -> loaders.getLoader(0) != null && loaders.getLoader(0) != before && !loaders.hasRunningLoaders()));
	}

	/** Signs in on the login screen as the user does: the fields, then the button; the screen closes. */
	public static UserSession logIn(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The wait ends when the screen calls finish, by which time the application holds the
		// session from the reply.
		login.findViewById(R.id.login_button).performClick();
		assertTrue(await(login::isFinishing));
		return LeadApplication.getInstance().getUserSession();
	}

	/** The app's client of the server stand-in. */
	public static AsyncLead lead() {
		// Tests send their requests through the same client instance the app uses.
		return LeadApplication.getInstance().getAsyncLead();
	}

	/** Keeps the server stand-in's reply to one request: the value it answered, or the TwitterException it failed with. */
	public static class Reply extends TwitterAdapter {
		/**
		 * volatile because callbacks run on the client's thread while await reads on the test
		 * thread; null means no reply yet, so a callback that hands over null is never seen.
		 */
		public volatile Object value;

		public Object await() {
			// Fails after ten seconds without a reply; a stored TwitterException counts as a reply
			// here.
			assertTrue(Host.await(() -> value != null));
			return value;
		}

		/**
		 * Each overridden callback stores its argument as it is; booleans are boxed, so they are
		 * never null.
		 */
		@Override public void login(UserSession session) { value = session; }
		@Override public void registerAccount(UserSession session) { value = session; }
		@Override public void logout(boolean result) { value = result; }
		@Override public void editProfile(UserSession session) { value = session; }
		@Override public void updatePhoto(UserSession session) { value = session; }
		@Override public void getSingleBase(UserSession session) { value = session; }
		@Override public void getPageList(List<Book> books) { value = books; }
		@Override public void getBuyBookList(List<Book> books) { value = books; }
		@Override public void getWealthList(List<Wealth> wealthList) { value = wealthList; }
		@Override public void orderCreate(Order order) { value = order; }
		@Override public void orderPay(String result) { value = result; }
		@Override public void orderFinish(boolean result) { value = result; }
		@Override public void orderGoldenPay(String result) { value = result; }
		@Override public void orderGetState(OrderState state) { value = state; }
		@Override public void activityGetPageList(List<ActivityInfo> list) { value = list; }
		@Override public void activityGetTicket(boolean result) { value = result; }
		@Override public void getCouponList(List<Coupon> coupons) { value = coupons; }
		@Override public void getExperience(Experience experience) { value = experience; }
		@Override public void getGrowUpList(List<GrowUp> growUps) { value = growUps; }
		@Override public void getExamination(Exam exam) { value = exam; }
		@Override public void getExamResults(List<ExamResult> results) { value = results; }
		@Override public void upgrade(ApkInfo apkInfo) { value = apkInfo; }
		/**
		 * A failure is kept as the exception itself, which call returns and ask rejects.
		 */
		@Override public void onException(TwitterException e, TwitterMethod method) { value = e; }
	}

	/** The stand-in's reply to one request, or the TwitterException it failed with. */
	public static Object call(Consumer<Reply> request) {
		// A fresh Reply per request keeps answers to different requests apart.
		Reply reply = new Reply();
		request.accept(reply);
		return reply.await();
	}

	/** The stand-in's reply to one request; a failure counts as no reply (the wait runs out and the test fails). */
	public static Object ask(Consumer<Reply> request) {
		Reply reply = new Reply();
		request.accept(reply);
		// An exception keeps the condition false until the deadline, so a refused request fails
		// the test after ten seconds rather than at once.
		assertTrue(await(() -> reply.value != null && !(reply.value instanceof TwitterException)));
		return reply.value;
	}

	/** A fresh account on the server stand-in; the app's session stays as it is. */
	public static UserSession register(String account, String password) {
		return (UserSession) ask(r -> lead().register(account, password, r));
	}

	public static UserSession signIn() {
		// nanoTime gives each call its own account name, so repeated calls in one JVM do not
		// collide on the server.
		return signIn("u" + System.nanoTime());
	}

	/** A fresh account (password "pw") on the server stand-in, signed in in the app. */
	public static UserSession signIn(String account) {
		UserSession session = register(account, "pw");
		// The session is set only after the account exists, so screens started afterwards read it
		// as signed in.
		LeadApplication.getInstance().setUserSession(session);
		return session;
	}

	/** Buys the books through the Alipay stand-in, set paid for this purchase only. */
	public static void buy(UserSession session, String bookIds) {
		// The order's id and money feed the pay request, with the money sent as its string form.
		Order order = (Order) ask(r -> lead().orderCreate(session.sessionId, bookIds, r));
		// Channel 1 is used both here and in paid, where it is set paid.
		ask(r -> lead().orderPay(session.sessionId, order.orderId, String.valueOf(order.money), 1, r));
		paid(session, order.orderId);
	}

	/** Golden through the server's own path: a golden order that the Alipay stand-in, set paid here, pays. */
	public static void giveGolden(UserSession session, int amount) {
		String xml = (String) ask(r -> lead().orderGoldenPay(session.sessionId, amount, 1, r));
		// The order id is the content of the out_trade_no element; the regex replaces the whole
		// string with its group, which needs the reply on one line since . does not match line
		// breaks.
		paid(session, xml.replaceAll(".*<out_trade_no>([^<]*)<.*", "$1"));
	}

	private static void paid(UserSession session, String orderId) {
		// setChannelPaid on LeadServer makes orderGetState report the order's state as 1, which is
		// asserted.
		LeadServer.setChannelPaid(1, true);
		try {
			assertEquals(1, ((OrderState) ask(r -> lead().orderGetState(session.sessionId, orderId, r))).state);
		} finally {
			LeadServer.setChannelPaid(1, false);
		}
	}
}
