/*
 * Keeps one in-memory list of ActivityInfo and mirrors it in a serialized file in the app's files
 * dir. save replaces the list's contents and writes them out; load reads the file back into the
 * same list. Both methods are synchronized on the class, so a load and a save never interleave.
 */
package com.mivetor.lead21.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import twitter4j.ActivityInfo;

/**
 * The promotion activities last fetched, kept in a file so they are at hand on the next start.
 */
public class ActivityStore {
	private static final String FILE_NAME = "activities.dat";

	/**
	 * The reference never changes; load and save replace its contents in place, so holders of this
	 * list see the new entries.
	 */
	public static final List<ActivityInfo> activities = new ArrayList<ActivityInfo>();

	/** Fills activities from the stored list; nothing stored leaves it empty. */
	@SuppressWarnings("unchecked")
	public static synchronized void load(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				List<ActivityInfo> stored = (List<ActivityInfo>) in.readObject();
				// Cleared only after readObject has succeeded, so a missing, unreadable or foreign
				// file leaves the current contents as they were.
				activities.clear();
				activities.addAll(stored);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stores the list where load reads it and makes it the current one. */
	public static synchronized void save(Context context, List<ActivityInfo> list) {
		// Memory is updated before the write, so the new list is current even if writing fails. A
		// null list empties it and stores an empty list.
		activities.clear();
		if (list != null) {
			activities.addAll(list);
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)));
			try {
				// A separate ArrayList copy is written, so the file holds a snapshot of the list
				// as it was at this moment.
				out.writeObject(new ArrayList<ActivityInfo>(activities));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
