/*
 * A ListView that, on a cancel event, asks its parent to stop intercepting and returns false
 * instead of letting ListView process it. All other events, and interception, behave as in
 * ListView.
 */
package com.zaltatro.fm.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ProgramListView extends ListView{
	public ProgramListView(Context context) {
		super(context);
	}
	public ProgramListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch(ev.getAction()){
        case MotionEvent.ACTION_CANCEL:
        	// The cancel never reaches ListView's own handling.
        	getParent().requestDisallowInterceptTouchEvent(true);
            break;
        default:
        	handled = super.onTouchEvent(ev);
		}
		return handled;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
