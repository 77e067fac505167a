/*
 * Scroller that replaces every requested scroll duration with a fixed one once setScrollDuration
 * has been given a positive value. Zero or a negative value falls back to the caller's duration.
 * For example, with 600 set, a 250 ms page change takes 600 ms.
 */
package com.zaltatro.fm.play.adapter;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 给 ViewPager 用的 Scroller：设了时长后每次滚动都用这个时长，没设时用调用方给的时长。
 */
public class ViewPagerScroller extends Scroller {

	private int scrollDuration = 0;

	public ViewPagerScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScrollDuration(int duration) {
		this.scrollDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, scrollDuration > 0 ? scrollDuration : duration);
	}
}
