/*
 * A ListView subclass that adds nothing: both constructor arguments go straight to ListView.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class KGListView extends ListView {

	public KGListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
