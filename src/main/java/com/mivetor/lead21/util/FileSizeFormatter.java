/*
 * Two unrelated helpers: formatting a byte count with a unit, and parsing XML text into a DOM
 * Document.
 */
package com.mivetor.lead21.util;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FileSizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/** The size in the largest unit that keeps it at least 1, rounded half up to digits places, e.g. 1572864 -> "1.50 MB". */
	public static String format(long bytes, int digits) {
		double size = bytes;
		int unit = 0;
		// Divides by 1024 until the value drops below 1024 or GB is reached, e.g. 1572864 -> 1536
		// KB -> 1.5 MB. Sizes beyond GB stay in GB (2048 GB reads "2048.00 GB"), and negative
		// sizes stay in B.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		// BigDecimal takes the exact binary value of the double, which is then rounded half up to
		// digits places.
		return new BigDecimal(size).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString() + " " + UNITS[unit];
	}

	/** Parses a payment reply's XML text; null when it is not well-formed XML. */
	public static Document parseXml(String xml) {
		try {
			// Any failure, including a null xml, ends in null, because getBytes and parse both run
			// inside the try.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
