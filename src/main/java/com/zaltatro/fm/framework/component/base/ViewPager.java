/*
 * Pager that can turn off finger swiping and reports its scroll position to a CircleFlowIndicator;
 * setFlowIndicator links that indicator back to this pager.
 */
package com.zaltatro.fm.framework.component.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zaltatro.fm.views.CircleFlowIndicator;

/**
 * 可关掉手势滑动的 ViewPager，滑动位置同步给页面圆点。
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	private boolean canScroll = true;

	private CircleFlowIndicator flowIndicator;

	private int lastScrollX = 0;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false 时手指不能滑动切页，setCurrentItem 仍然有效。 */
	public void setScanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		this.flowIndicator = flowIndicator;
		flowIndicator.setViewFlow(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When canScroll is false, both touch hooks return false, so the pager neither intercepts
		// nor handles drags.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (flowIndicator != null) {
			// Absolute scroll x. For example, page 1 with width 1080, margin 0 and a 540 px offset
			// gives 1620, halfway to page 2. The indicator divides this back by the same page
			// width.
			int x = position * (getWidth() + getPageMargin()) + offsetPixels;
			flowIndicator.onScrolled(x, 0, lastScrollX, 0);
			lastScrollX = x;
		}
	}
}
