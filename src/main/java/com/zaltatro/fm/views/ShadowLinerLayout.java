/*
 * Draws a layout whose children are overlaid by a shadow strip along the left edge. The setters
 * store the drawable or width and call invalidate, so the next dispatchDraw repaints with the new
 * values.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ShadowLinerLayout extends RelativeLayout {
	
	private Drawable shadowDrawable = null;
	
	private int shadowWidth = 0;


	public ShadowLinerLayout(Context context) {
		super(context);
	}
	
	public ShadowLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs after super.dispatchDraw so the shadow lands on top of the children rather than
		// beneath them.
		drawShadow(canvas);
	}


	public Drawable getShadowDrawable() {
		return shadowDrawable;
	}


	public void setShadowDrawable(Drawable shadowDrawable) {
		this.shadowDrawable = shadowDrawable;
		invalidate();
	}


	public int getShadowWidth() {
		return shadowWidth;
	}


	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	
	
		
	public void drawShadow(Canvas canvas) {
		// Skips drawing when no drawable is set or the width is zero or negative.
		if (shadowDrawable != null && shadowWidth > 0 ) {
			int left = 0;
			// For example, width 8 on a 500-pixel-tall layout gives bounds (0, 0, 8, 500).
			shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

}
