/*
 * Draws an ImageView clipped to a left-hand share of its width, set by setProgress, and redraws on
 * every change.
 */
package com.mivetor.lead21.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown only up to a percentage of its width from the left, e.g. the level progress bar.
 */
public class MaskedImageView extends ImageView {

	private int progress;

	public MaskedImageView(Context context) {
		super(context);
	}

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** progress: percent (0-100) of the width shown. */
	public void setProgress(int progress) {
		// Out-of-range values are clamped: 130 becomes 100 and -5 becomes 0. The default 0 shows
		// nothing.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public void draw(Canvas canvas) {
		// background and image alike
		canvas.save();
		// Multiplies before dividing: width 250 at 37 gives 9250/100 = 92 pixels, while dividing
		// first would give 0 below 100.
		canvas.clipRect(0, 0, getWidth() * progress / 100, getHeight());
		super.draw(canvas);
		canvas.restore();
	}
}
