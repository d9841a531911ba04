/*
 * Holds the file names of the SWF animation assets as string constants, and a serializable scale
 * value, in a subclass of BaseAnimation.
 */
package com.mivetor.lead21.resources;

import java.io.Serializable;

public class AnimationAssets extends BaseAnimation implements Serializable {

	public static final String FLYING_ARROW_SWF = "flying_arrow.swf";

	public static final String QUESTION_MARK_SWF = "question_mark.swf";

	public static final String STAR_SWF = "star.swf";

	public static final String BLOCK_ARROW_SWF = "block_arrow.swf";

	public static final String BLOCK_ARROW_SERIES_SWF = "block_arrow_series.swf";

	private static final long serialVersionUID = -4579628343438047352L;

	/**
	 * Package-visible, so classes in this package can set it directly; it is 0 until assigned.
	 */
	float scale;
}
