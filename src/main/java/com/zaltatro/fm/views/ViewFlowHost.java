/*
 * Callbacks for an object that is paired with a ViewPager and receives scroll positions.
 */
package com.zaltatro.fm.views;

import android.support.v4.view.ViewPager;

public interface ViewFlowHost {

	void onScrolled(int x, int y, int oldx, int oldy);

	void setViewFlow(ViewPager viewFlow);
}
