/*
 * Loads a playlist from an encrypted XML file at a given path. parsePlaylist reads the file into
 * memory, decrypts it with the application's key and pull-parses it. A tplaylist element creates
 * the playlist and sets its id, and each tspread element adds its url attributes to the track
 * list. loadPlaylist then sorts the tracks by plain string order, logs parse and I/O errors and
 * returns null in place of throwing. A missing file or one that fails to decrypt yields null.
 */
package com.mivetor.lead21.resources;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.mivetor.lead21.util.CipherUtil;

/**
 * xml 解析器
 * 
 * 
 */
public class PlaylistParser {
	/**
	 * Set by the constructor and read by loadPlaylist.
	 */
	String path = "";

	public PlaylistParser(String path) {
		super();
		this.path = path;
	}

	public static String getExternalStoragePath() {
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			file = Environment.getExternalStorageDirectory();
		}
		if (file != null && file.canRead()) {
			return file.getPath();
		}
		return null;
	}

	public Playlist loadPlaylist() {
		Playlist playlist = null;
		try {
			playlist = parsePlaylist(path);
			if (playlist != null) {
				// The sort is lexical, so "track10" comes before "track2".
				Collections.sort(playlist.tracks, new NameComparator());
			}
		} catch (XmlPullParserException e) {
			Logger.debug("1:" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.debug("2:" + e.toString());
			e.printStackTrace();
		}

		if (playlist != null) {
			Logger.info("playlist:" + playlist.toString());
		}
		Logger.info("playlist:" + playlist);
		return playlist;
	}

	public Playlist parsePlaylist(String filePath) throws XmlPullParserException,
			IOException {

		Playlist playlist = null;

		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		// The whole file is read into a byte array because decryption works on bytes.
		FileInputStream fis = new FileInputStream(filePath);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IOUtils.copy(fis, baos);
		fis.close();

		byte[] byteArr = baos.toByteArray();
		baos.close();

		byte[] plainBytes = null;

		try {
			plainBytes = CipherUtil.decrypt(byteArr, LeadApplication.getInstance().getDecryptKey());
		} catch (Exception e) {
			// a file that does not decrypt reads as no file
			return null;
		}

		InputStream xmlStream = new ByteArrayInputStream(plainBytes);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		int eventType = -1;
		xpp.setInput(xmlStream, "UTF-8");
		eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:

				break;

			case XmlPullParser.START_TAG:
				String eltName = xpp.getName();
				// Tracks join the playlist made by an earlier tplaylist element, so that element
				// must come first.
				if (eltName.equalsIgnoreCase("tspread")) {
					int number = xpp.getAttributeCount();
					// Each url attribute is added, duplicates included, in document order.
					for (int i = 0; i < number; i++) {
						String attrName = xpp.getAttributeName(i);
						String attrValue = xpp.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("url")) {
							playlist.tracks.add(attrValue);
						}
					}
				} else if (eltName.equalsIgnoreCase("tplaylist")) {
					// A later tplaylist element replaces the playlist and drops the tracks
					// gathered so far.
					playlist = new Playlist();
					int number = xpp.getAttributeCount();
					for (int i = 0; i < number; i++) {
						String attrName = xpp.getAttributeName(i);
						String attrValue = xpp.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("id")) {
							playlist.id = attrValue;
						}
					}
				}
				break;

			case XmlPullParser.END_TAG:
				break;
			}
			eventType = xpp.next();
		}
		if (xmlStream != null) {
			xmlStream.close();
		}
		return playlist;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive and compares UTF-16 code units, so "B" sorts
	 * before "a".
	 */
	public class NameComparator implements Comparator<String> {
		public int compare(String p1, String p2) {
			return p1.compareTo(p2);// 按照名称排序
		}
	}

	/**
	 * Holds the playlist id and its track URLs, which stay in document order until loadPlaylist
	 * sorts them.
	 */
	class Playlist {
		String id;

		List<String> tracks = new ArrayList<String>();
	}
}
