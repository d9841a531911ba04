/*
 * A plain holder for one page's parsed coach, filled by the coach parser and walked by the reader
 * screen.
 */
package com.mivetor.lead21.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's coach file: the page name, the pages it covers and its highlight and icon items.
 */
public class BookPageCoach {

	String name;

	/**
	 * Kept as text; nothing here parses it.
	 */
	String pages;

	List<BaseAnimation> items = new ArrayList<BaseAnimation>();
}
