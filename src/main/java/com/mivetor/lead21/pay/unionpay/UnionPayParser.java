/*
 * Both entry points flatten the root's element children into a map from name to trimmed text via
 * readFields. parseUpompResponse stores a new map, so transactionId is null when merchantOrderId
 * is absent or the document is null. isSuccessResponse only compares respCode and stores nothing.
 */
package com.mivetor.lead21.pay.unionpay;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the UPOMP messages: the server's order (its merchantOrderId is the transaction reported
 * back) and the plugin's answer (respCode 0000 means paid).
 */
public class UnionPayParser {

	public static void parseUpompResponse(Document document) {
		UnionPayOrder.orderInfo = readFields(document);
		UnionPayOrder.transactionId = UnionPayOrder.orderInfo.get("merchantOrderId");
	}

	public static boolean isSuccessResponse(Document document) {
		// With the constant first, a missing respCode or a null document gives false instead of an
		// exception.
		return "0000".equals(readFields(document).get("respCode"));
	}

	private static Map<String, String> readFields(Document document) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// A null document yields an empty map, never null.
		if (document != null) {
			NodeList nodes = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					fields.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
		}
		return fields;
	}
}
