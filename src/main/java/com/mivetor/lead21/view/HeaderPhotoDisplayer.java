/*
 * Crops loaded images to a circle and draws a white ring of stroke width 4 around it.
 */
package com.mivetor.lead21.view;

import android.graphics.Color;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows the profile's header photo as a circle with a white ring.
 */
public class HeaderPhotoDisplayer extends CircleBitmapDisplayer {

	public HeaderPhotoDisplayer() {
		super(Color.WHITE, 4);
	}
}
