/*
 * Draws one dot per adapter page in the inactive colour, plus a skin-coloured dot whose position
 * follows the pager's scroll. setViewFlow attaches the pager and triggers a remeasure. onScrolled
 * stores the absolute scroll x and redraws, and onDraw divides that x by the page width to place
 * the coloured dot between the others.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltatro.android.R;
import com.zaltatro.common.skin.SkinColorUtil;
import com.zaltatro.common.utils.DisplayUtil;

/**
 * 页面圆点：每页一个灰点，当前位置的点用皮肤色，随页面滑动平移。
 */
public class CircleFlowIndicator extends View implements ViewFlowHost {

	private ViewPager viewFlow;

	/**
	 * Absolute scroll x as reported by the pager, not a page index.
	 */
	private int currentScroll = 0;

	private final float radius;

	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = DisplayUtil.dip2px(context, 3);
		inactivePaint.setColor(context.getResources().getColor(R.color.fm_widget_indicator_dot_color));
		activePaint.setColor(SkinColorUtil.getSelectedTextColor(context));
	}

	@Override
	public void setViewFlow(ViewPager viewFlow) {
		this.viewFlow = viewFlow;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int x, int y, int oldx, int oldy) {
		currentScroll = x;
		invalidate();
	}

	private int getCount() {
		if (viewFlow == null || viewFlow.getAdapter() == null) {
			return 0;
		}
		return viewFlow.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Dots are 2r wide with 2r gaps, so their centres are 4r apart, matching onDraw. With 3
		// pages and r = 6 px, the content width is 36 + 24 = 60 px.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * radius * 2
				+ Math.max(0, count - 1) * radius * 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float spacing = radius * 4;
		float total = (count - 1) * spacing;
		// Centres the row of dot centres. With the 60 px width above, total is 48, so the first
		// centre falls at padding + 6, one radius in.
		float left = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, cy, radius, inactivePaint);
		}
		// count > 0 implies viewFlow is set, so it can be used here. If the pager has no width
		// yet, the current item is used. Otherwise, for example, a scroll of 1620 with 1080 px
		// pages puts the dot at position 1.5, midway between the second and third dots.
		int pageWidth = viewFlow.getWidth() + viewFlow.getPageMargin();
		float position = pageWidth > 0 ? (float) currentScroll / pageWidth
				: viewFlow.getCurrentItem();
		canvas.drawCircle(left + position * spacing, cy, radius, activePaint);
	}
}
