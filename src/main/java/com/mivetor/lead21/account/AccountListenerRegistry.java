/*
 * Keeps, in one static map shared by the whole process, the AccountListener each screen registers
 * under its own key. Registering and unregistering are synchronized on the class. A screen stays
 * in the map until it unregisters its key.
 */
package com.mivetor.lead21.account;

import java.util.LinkedHashMap;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * The screens that follow the signed-in account, by key.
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
		// Putting a key that is already present replaces its listener but keeps its first place in
		// the LinkedHashMap's insertion order.
		listeners.put(key, listener);
	}

	public static synchronized void unregister(String key) {
		listeners.remove(key);
	}
}
