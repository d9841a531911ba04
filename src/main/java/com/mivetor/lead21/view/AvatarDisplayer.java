package com.mivetor.lead21.view;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows the user's avatar as a circle.
 */
public class AvatarDisplayer extends CircleBitmapDisplayer {
}
