/*
 * Loads a BookPageCoach from an encrypted XML file at a given path. loadCoach calls parseCoach,
 * logs XML and I/O errors and returns null instead of throwing. parseCoach reads the whole file
 * into memory, decrypts it with the application's key and pull-parses the result. A page element
 * creates the coach and sets its name and pages. Each highlight or icon element adds one animation
 * item, filled from its attributes, to that coach's items. A missing file or one that fails to
 * decrypt yields null.
 */
package com.mivetor.lead21.resources;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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
public class PageCoachParser {
	/**
	 * Set by the constructor and read by loadCoach.
	 */
	String path = "";

	public PageCoachParser(String path) {
		super();
		this.path = path;
	}

	/**
	 * Returns the external storage root only when it is mounted and readable, otherwise null.
	 */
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

	public BookPageCoach loadCoach() {
		BookPageCoach coach = null;
		// If parsing throws, coach stays null and null is returned.
		try {
			coach = parseCoach(path);

		} catch (XmlPullParserException e) {
			Logger.debug("1:" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.debug("2:" + e.toString());
			e.printStackTrace();
		}

		if (coach != null) {
			Logger.info("page:" + coach.toString());
		}
		Logger.info("page:" + coach);
		return coach;
	}

	public BookPageCoach parseCoach(String filePath) throws XmlPullParserException,
			IOException {

		BookPageCoach page = null;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		// The whole file is copied into a byte array because decryption works on bytes, not on a
		// stream.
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
		// With namespace awareness on, getName returns the local name without a prefix.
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
				// Element names are matched case-insensitively, so Highlight and HIGHLIGHT match
				// too.
				if (eltName.equalsIgnoreCase("highlight")
						|| eltName.equalsIgnoreCase("icon")) {
					BaseAnimation cur = null;

					if (eltName.equalsIgnoreCase("highlight")) {
						cur = new HighlightItem();
					} else if (eltName.equalsIgnoreCase("icon")) {
						cur = new AnimationAssets();
					}
					if (cur == null)
						break;

					// Unknown attributes are ignored. width and height apply to highlight items,
					// scale applies to icon items. Numeric values go through Float.parseFloat, so
					// a non-numeric value throws NumberFormatException out of parseCoach.
					int number = xpp.getAttributeCount();
					for (int i = 0; i < number; i++) {
						String attrName = xpp.getAttributeName(i);
						String attrValue = xpp.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("url")) {
							cur.url = attrValue;
						} else if (attrName.equalsIgnoreCase("x")) {
							cur.x = Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("y")) {
							cur.y = Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("width")) {
							((HighlightItem) cur).width = Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("height")) {
							((HighlightItem) cur).height = Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("scale")) {
							((AnimationAssets) cur).scale=Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("rotation")) {
							cur.rotation = Float.parseFloat(attrValue);
						} else if (attrName.equalsIgnoreCase("start")) {
							// Any fractional part is cut at the first dot before parsing:
							// "1500.75" becomes 1500.
							if(attrValue.indexOf('.')!=-1)
								attrValue=attrValue.substring(0,attrValue.indexOf('.'));
							cur.start = Long.parseLong(attrValue);
						} else if (attrName.equalsIgnoreCase("end")) {
							if(attrValue.indexOf('.')!=-1)
								attrValue=attrValue.substring(0,attrValue.indexOf('.'));
							cur.end = Long.parseLong(attrValue);
						} else if (attrName.equalsIgnoreCase("muted")) {
							cur.muted = Boolean.parseBoolean(attrValue);
						} 
					}
					// The item goes into the most recently opened page's items, so a page element
					// must come before it.
					page.items.add(cur);
				}else if(eltName.equalsIgnoreCase("page")){
					// Each page element starts a new coach; with several, only the last is
					// returned, holding just the items after it.
					page=new BookPageCoach();
					int number = xpp.getAttributeCount();
					for(int i=0;i<number;i++){
						String attrName=xpp.getAttributeName(i);
						String attrValue=xpp.getAttributeValue(i);
						if(attrName.equalsIgnoreCase("name")){
							page.name=attrValue;
						}else if(attrName.equalsIgnoreCase("pages")){
							page.pages=attrValue;
						}
					}
				}
				break;

			case XmlPullParser.END_TAG:
				break;
			}
			// Advances to the next event; text and other events pass through the switch untouched.
			eventType = xpp.next();
		}
		if (xmlStream != null) {
			xmlStream.close();
		}
		return page;
	}
}
