/*
 * A serializable value holder for one page-coach item, read by the reader screen.
 */
package com.mivetor.lead21.resources;

import java.io.Serializable;

/**
 * One animated item of a page coach (a highlight or an icon): what it shows, where, and from
 * which to which millisecond of the page's audio.
 */
public class BaseAnimation implements Serializable {

	private static final long serialVersionUID = 1L;

	public String url;

	/**
	 * x and y are fractions of the page: showCoach multiplies them by the coach layer's width and
	 * height.
	 */
	public float x;

	public float y;

	public float rotation;

	public long start;

	public long end;

	public boolean muted;
}
