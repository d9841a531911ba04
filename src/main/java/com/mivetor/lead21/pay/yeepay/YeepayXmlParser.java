/*
 * Resets both YeepayOrder fields, then walks the root's element children once. "url" is held aside
 * and every other element becomes a name=value pair with a URL-encoded value. payUrl is set only
 * if a url element exists, and orderId only if p2_Order does.
 */
package com.mivetor.lead21.pay.yeepay;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Reads the server's Yeepay order: "url" is the pay page, every other child element one of its
 * parameters (p2_Order the order id), which go URL-encoded into the page's query.
 */
public class YeepayXmlParser {

	public static void parseYeepayResponse(Document document) {
		YeepayOrder.payUrl = null;
		YeepayOrder.orderId = null;
		if (document == null) {
			return;
		}
		String url = null;
		StringBuilder query = new StringBuilder();
		NodeList nodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			String value = node.getTextContent().trim();
			if ("url".equals(name)) {
				url = value;
				// Kept out of the query wherever it appears among the children.
				continue;
			}
			if ("p2_Order".equals(name)) {
				// There is no continue here, so p2_Order also goes into the query.
				YeepayOrder.orderId = value;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			try {
				query.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		if (url != null) {
			// E.g. url pay with a=x y and p2_Order=7 gives pay?a=x+y&p2_Order=7; with no
			// parameters the result ends in a bare "?".
			YeepayOrder.payUrl = url + "?" + query;
		}
	}
}
