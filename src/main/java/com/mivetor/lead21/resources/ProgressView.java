/*
 * Draws a circular download indicator: a translucent dark disc, then either a white pie wedge
 * growing clockwise from the top with progress or, when paused, a centred pause bitmap.
 * setProgress and setPaused store their state and invalidate, and setProgress also writes a
 * formatted label into the optional TextView.
 */
package com.mivetor.lead21.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ProgressView extends View
{

	/**
	 * Percent value; 100 fills the whole circle, and no clamping is applied.
	 */
	private int progress;
	private TextView textView;
	private Bitmap pauseBitmap;

	private boolean paused = false;

	Paint paint = null;

	public ProgressView(Context context)
	{
		super(context);
		initView();
	}

	public ProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	private void initView()
	{
		progress = 0;
		pauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.continue_download);
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		if (textView != null)
		{
			textView.setText(getContext().getString(R.string.download_progress, progress));
		}
		invalidate();
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
		invalidate();
	}

	public int getProgress()
	{
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float width = this.getMeasuredWidth();
		float height = this.getMeasuredHeight();
		// Sizes come from the shorter side: the disc radius is 90% of half of it and the wedge
		// radius is 80%; for 200x100 the shorter side is 100, giving 45 and 40.
		float wh = width > height ? height : width;
		float cRadius = (wh / 2f) * 0.9f;
		float ovalRadius = (wh / 2f) * 0.8f;
		// One Paint is created on first draw and reused afterwards.
		if (paint == null)
		{
			paint = new Paint();
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(0x55000000);
		canvas.drawCircle(width / 2f, height / 2f, cRadius, paint);

		if (!paused)
		{
			paint.setColor(0xffffffff);
			RectF rectF = new RectF(width / 2f - ovalRadius, height / 2f - ovalRadius, width / 2f + ovalRadius, height / 2f + ovalRadius);
			// A start angle of 270 is the top of the circle, and the sweep is progress*360/100, so
			// a progress of 25 sweeps 90 degrees.
			canvas.drawArc(rectF, 270, progress * 360f / 100f, true, paint);
		} else
		{
			if (pauseBitmap != null)
			{
				// Resets the 0x55 alpha left by the disc colour so the bitmap draws opaque.
				paint.setAlpha(255);
				canvas.drawBitmap(pauseBitmap, (width - pauseBitmap.getWidth()) / 2f, (height - pauseBitmap.getHeight()) / 2f, paint);
			}
		}

	}

	public void setTextView(TextView textView)
	{
		this.textView = textView;
	}

}
