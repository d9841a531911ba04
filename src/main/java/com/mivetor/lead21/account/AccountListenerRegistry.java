package com.mivetor.lead21.account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * The screens that follow the signed-in account, by key. Call the notify methods on the main
 * thread.
 */
public class AccountListenerRegistry {

	public interface AccountListener {
		/** Takes the stored account as the application's session. */
		void saveAccount();

		void onAccountChanged();

		/** The session ended: drop it and go to sign-in. */
		void clearSession();

		/** A request failed for its session (20119: signed in elsewhere). */
		void handleSessionError(TwitterException e);
	}

	private static final Map<String, AccountListener> listeners = new LinkedHashMap<String, AccountListener>();

	public static synchronized void register(String key, AccountListener listener) {
		listeners.put(key, listener);
	}

	public static synchronized void unregister(String key) {
		listeners.remove(key);
	}

	private static synchronized List<AccountListener> snapshot() {
		return new ArrayList<AccountListener>(listeners.values());
	}

	/** The stored account changed (signed in or edited): every screen takes it up. */
	public static void notifyAccountChanged() {
		for (AccountListener listener : snapshot()) {
			listener.saveAccount();
			listener.onAccountChanged();
		}
	}

	/** The session ended: every screen drops it. */
	public static void notifyClearSession() {
		for (AccountListener listener : snapshot()) {
			listener.clearSession();
		}
	}
}
