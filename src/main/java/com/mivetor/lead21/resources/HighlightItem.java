/*
 * A page-coach item drawn by the reader as a rectangle over the page.
 */
package com.mivetor.lead21.resources;

/**
 * A highlight of a page coach: a box of the page lit from start to end.
 */
public class HighlightItem extends BaseAnimation {

	private static final long serialVersionUID = 1L;

	/**
	 * width and height are fractions of the coach layer, as x and y are.
	 */
	float width;

	float height;
}
