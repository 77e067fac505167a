/*
 * A horizontal row of equally weighted text tabs built from string resource ids. A click notifies
 * the listener with the tab's position and then selects that tab. Every state change (selection,
 * skin color or the playing flag) goes through refreshTabs, which recolors all tabs and shows the
 * playing mark only on the selected one.
 */
package com.zaltatro.common.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.skin.SkinColorUtil;

import java.util.ArrayList;

/**
 * 标签条：每个标签是一个显示字符串资源的 TextView，选中的标签用皮肤色标出；
 * 播放中时选中的标签旁带一个播放标记。
 */
public class TabPageIndicator extends LinearLayout {

	public interface OnTabSelectedListener {
		void onTabSelected(int position);
	}

	/**
	 * Kept in step with the child views, so a list index equals the tab position passed to the
	 * listener.
	 */
	private final ArrayList<TextView> tabs = new ArrayList<TextView>();

	private OnTabSelectedListener tabSelectedListener;

	private int currentItem = 0;

	private int selectedColor;

	/**
	 * Fixed at construction; only selectedColor is refreshed by updateSkinColor.
	 */
	private final int normalColor;

	private boolean playing = false;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		normalColor = context.getResources().getColor(R.color.fm_pages_text_primary);
		selectedColor = SkinColorUtil.getSelectedTextColor(context);
	}

	public void setTabArrays(ArrayList<Integer> stringResIds) {
		// Old views and the tabs list are cleared together so their indexes stay aligned.
		removeAllViews();
		tabs.clear();
		for (int i = 0; i < stringResIds.size(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(stringResIds.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabSelectedListener != null) {
						tabSelectedListener.onTabSelected(position);
					}
					// The listener is notified before the clicked tab is highlighted.
					setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 splits the row evenly among all tabs.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tabs.add(tab);
		}
		// If the list shrank below the old selection, the first tab is selected instead. An empty
		// list leaves currentItem at 0 with no tab selected.
		if (currentItem >= tabs.size()) {
			currentItem = 0;
		}
		refreshTabs();
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.tabSelectedListener = listener;
	}

	/**
	 * There is no range check; a position outside the tabs leaves no tab highlighted.
	 */
	public void setCurrentItem(int position) {
		currentItem = position;
		refreshTabs();
	}

	/** 重新读取皮肤色并重画标签。 */
	public void updateSkinColor(FragmentActivity activity) {
		selectedColor = SkinColorUtil.getSelectedTextColor(activity);
		refreshTabs();
	}

	/** 播放中时在选中的标签旁显示播放标记。 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
		refreshTabs();
	}

	private void refreshTabs() {
		for (int i = 0; i < tabs.size(); i++) {
			TextView tab = tabs.get(i);
			boolean selected = i == currentItem;
			tab.setSelected(selected);
			tab.setTextColor(selected ? selectedColor : normalColor);
			// A resource id of 0 removes the compound drawable, so every tab except a selected tab
			// while playing loses the mark.
			tab.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					selected && playing ? R.drawable.fm_widget_playing_mark : 0, 0);
		}
	}
}
