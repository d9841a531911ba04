/*
 * Builds one equally wide TextView tab per adapter page and keeps the highlight in step with the
 * pager both ways: a tap moves the pager, and a swipe reaches setCurrentItem through
 * onPageSelected. setViewPager must be called after the pager has its adapter, because the tabs
 * are built only from the adapter present at that moment. A pager with no adapter yields an empty
 * row.
 */
package com.mivetor.lead21.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetor.lead21.resources.R;

/**
 * A row of tabs, one per page of the pager, titled by the adapter's page titles. A tap on a tab
 * shows its page, and the tab of the shown page is marked selected.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Set by setViewPager, which also creates the tabs, so onClick only ever runs after this is
	 * assigned.
	 */
	private ViewPager viewPager;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// Replaces whatever listener the pager had, since this setter holds a single listener.
		pager.setOnPageChangeListener(this);
		// Drops tabs from an earlier call, so calling again rebuilds the row instead of appending
		// to it.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			// The tag holds the page index that onClick reads back.
			tab.setTag(i);
			tab.setOnClickListener(this);
			int padding = getResources().getDimensionPixelSize(R.dimen.gap);
			tab.setPadding(padding, padding, padding, padding);
			// Width 0 with weight 1 splits the row evenly, e.g. three tabs each take a third.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Marks the page already shown, since no page change event arrives for it.
		setCurrentItem(pager.getCurrentItem());
	}

	/**
	 * A position outside the tab range, e.g. -1, leaves every tab unselected.
	 */
	public void setCurrentItem(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			boolean selected = i == position;
			tab.setSelected(selected);
			tab.setBackgroundResource(selected ? R.color.bar_bg : R.color.page_bg);
			tab.setTextColor(getResources().getColor(selected ? R.color.text_light
					: R.color.text_dark));
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// The highlight is also set directly below rather than only through onPageSelected.
		viewPager.setCurrentItem(position);
		setCurrentItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
