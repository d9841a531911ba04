/*
 * Empties AlipayOrder.params first, so a null document leaves no stale parameters. It then stores
 * each element child's trimmed text under its tag name, skips other node types, and lets a
 * repeated tag keep its last value.
 */
package com.mivetor.lead21.pay.alipay;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the server's Alipay order, one child element of the root per order parameter, into
 * AlipayOrder.
 */
public class AlipayXmlParser {

	public static void parseAlipayResponse(Document document) {
		AlipayOrder.params.clear();
		if (document == null) {
			return;
		}
		NodeList nodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				AlipayOrder.params.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
	}
}
