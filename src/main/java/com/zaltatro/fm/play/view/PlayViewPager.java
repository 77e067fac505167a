/*
 * A ViewPager whose paging can be locked and whose scroll animation can be swapped.
 * useSlowScroller uses reflection to replace ViewPager's private mScroller with a
 * ViewPagerScroller given a scroll duration of 600, and clears smoothScroller. The next touch
 * while smoothScroller is false calls useDefaultScroller, which installs a fresh scroller without
 * calling setScrollDuration. The slow scroller therefore lasts only until the user touches the
 * pager.
 */
package com.zaltatro.fm.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.zaltatro.fm.play.adapter.ViewPagerScroller;

import java.lang.reflect.Field;

public class PlayViewPager extends ViewPager {
	private ViewPagerScroller scroller;
	/**
	 * The curve is (t-1)^5 + 1, so f(0)=0, f(1)=1 and f(0.5)=0.96875: motion starts fast and eases
	 * out.
	 */
	private static final Interpolator QUINTIC_OUT_INTERPOLATOR = new Interpolator() {
		@Override
		public float getInterpolation(float input) {
			input -= 1.0f;
			return input * input * input * input * input + 1.0f;
		}
	};

	/**
	 * False means a slow scroller is installed and must be replaced on the next touch.
	 */
	private boolean smoothScroller = true;
	private boolean canScroll = true;

	public void setCanScroll(boolean isCanScroll) {
		this.canScroll = isCanScroll;
	}

	/**
	 * @return the smoothScroller
	 */
	public boolean getSmoothScroller() {
		return smoothScroller;
	}

	/**
	 * @param smoothScroller
	 *            the smoothScroller to set
	 */
	public void setSmoothScroller(boolean smoothScroller) {
		this.smoothScroller = smoothScroller;
	}

	private Context context;

	public PlayViewPager(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public PlayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		this.setFadingEdgeLength(0);

	}

	public void useSlowScroller() {
		try {
			this.smoothScroller = false;
			// Reflection on the private field can fail. The exception is then printed, and the
			// previous scroller stays, although smoothScroller is already false.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = new ViewPagerScroller(context, new AccelerateInterpolator());
			scroller.setScrollDuration(600);
			field.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void useDefaultScroller() {
		try {
			this.smoothScroller = true;

			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = new ViewPagerScroller(context, new AccelerateInterpolator());
			field.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		
		// When locked, the pager neither intercepts nor pages: events are swallowed here, and its
		// children still receive taps.
		if(!canScroll){
			handled = true;
		}else{
			// The default scroller is restored before ViewPager handles the touch, so the user's
			// drag and fling use it.
			if (!smoothScroller)
				this.useDefaultScroller();
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		// When locked the pager never takes the events from its children.
		if(canScroll){
			intercepted = super.onInterceptTouchEvent(ev);
		}
		return intercepted;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
