/*
 * A ViewPager that pages only after setCanScroll(true) and claims horizontal drags from its
 * children. onInterceptTouchEvent adds up absolute x and y movement since the down event and takes
 * the gesture once horizontal travel exceeds vertical. onTouchEvent then asks the parent not to
 * intercept, and dispatchTouchEvent swallows cancel events.
 */
package com.zaltatro.fm.play.view;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class PlayItemViewPager extends ViewPager {
	private boolean canScroll;
	private boolean fromOtherView;
	public void setCanScroll(boolean isCanScroll) {
		this.canScroll = isCanScroll;
	}
	public void setFromOtherView(boolean isFromOtherView) {
		this.fromOtherView = isFromOtherView;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When canScroll is false, every event returns false, so the pager neither consumes nor
		// pages.
		boolean handled = false;
		
		if(canScroll){
			if(fromOtherView){
				fromOtherView = false;
			}
			switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			}
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}
	
	private float totalDeltaX;
	private float totalDeltaY;
	private float lastX;
	private float lastY;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			totalDeltaX = totalDeltaY = 0;
			lastX = event.getX();
			lastY = event.getY();
			
			break;
		case MotionEvent.ACTION_MOVE:
			float currentX = event.getX();
			float currentY = event.getY();
			float deltaX = currentX - lastX;
			float deltaY = currentY - lastY;
			totalDeltaX += Math.abs(deltaX);
			totalDeltaY += Math.abs(deltaY);
			lastX = currentX;
			lastY = currentY;
			// Moves of (3,5) and then (4,1) give totals of x 3, y 5 (not taken) and then x 7, y 6,
			// so the second move is intercepted.
			if(totalDeltaX > totalDeltaY){
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch(ev.getAction()){
        // A cancel event is reported as handled without reaching ViewPager or the children.
        case MotionEvent.ACTION_CANCEL:
        	
            handled = true;
            break;
        default:
            handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	protected PlayItemViewPager() {
		super(null);
	}
}
