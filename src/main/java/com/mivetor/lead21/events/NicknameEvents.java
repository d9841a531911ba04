/*
 * Broadcasts nickname and avatar changes to every screen registered under a key, and stores the
 * remembered sign-in account and password in a private SharedPreferences file. Listeners live in a
 * static LinkedHashMap guarded by the class lock. Each broadcast copies the listeners first and
 * then calls them outside the lock, in registration order. The account and password getters return
 * an empty string when nothing was saved.
 */
package com.mivetor.lead21.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivetor.lead21.resources.LeadApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub for changes of the user's nickname, avatar and coins, told to the screens registered by
 * key. It also keeps the account and password the sign-in screen remembers.
 */
public class NicknameEvents {
	private static final String PREFS = "lead21_login";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_PASSWORD = "password";

	public interface NicknameListener {
		void onNicknameChanged(String nickname);

		void onAvatarChanged(String avatarUrl);
	}

	/** A screen that also shows the coin count. */
	public interface ProfileListener extends NicknameListener {
		void resetCoinCount();
	}

	private static final Map<String, NicknameListener> listeners = new LinkedHashMap<String, NicknameListener>();

	public static synchronized void register(String key, NicknameListener listener) {
		listeners.put(key, listener);
	}

	public static synchronized void unregister(String key) {
		listeners.remove(key);
	}

	/**
	 * The copy lets a listener register or unregister during a callback without a
	 * ConcurrentModificationException on the live map. It also keeps the lock from being held
	 * while listener code runs.
	 */
	private static synchronized List<NicknameListener> snapshot() {
		return new ArrayList<NicknameListener>(listeners.values());
	}

	public static void changeNickname(String nickname) {
		for (NicknameListener listener : snapshot()) {
			listener.onNicknameChanged(nickname);
		}
	}

	public static void changeAvatar(String avatarUrl) {
		for (NicknameListener listener : snapshot()) {
			listener.onAvatarChanged(avatarUrl);
		}
	}

	private static SharedPreferences prefs() {
		// LeadApplication's instance must already exist before any account or password call.
		return LeadApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getAccount() {
		return prefs().getString(KEY_ACCOUNT, "");
	}

	public static void setAccount(String account) {
		// commit writes synchronously on the calling thread, so the value is on disk when this
		// returns; setPassword works the same way.
		prefs().edit().putString(KEY_ACCOUNT, account).commit();
	}

	public static String getPassword() {
		return prefs().getString(KEY_PASSWORD, "");
	}

	public static void setPassword(String password) {
		prefs().edit().putString(KEY_PASSWORD, password).commit();
	}
}
