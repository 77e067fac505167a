/*
 * Looks up the handle and content children by id once inflation finishes, makes a handle click
 * flip the state, and takes the starting state from the content's visibility, so the inflated
 * layout decides whether the panel begins open. setOpen then either switches visibility at once or
 * slides the content by its own width or height with a TranslateAnimation. A closing slide sets
 * GONE only when it ends, so the content stays drawn while it moves out.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.zaltatro.android.R;

/**
 * 滑动面板：把手 fm_panelHandle 一直可见，内容 fm_panelContent 打开时从把手一侧滑出、关闭时滑回。
 * 点把手切换开关。滑动方向随 LinearLayout 的方向，把手在内容前面时内容从前侧滑出。
 */
public class Panel extends LinearLayout {

	private static final int DURATION = 300;

	private View handle;

	private View content;

	private boolean open = true;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(R.id.fm_panelHandle);
		content = findViewById(R.id.fm_panelContent);
		handle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!open, true);
			}
		});
		open = content.getVisibility() == View.VISIBLE;
	}

	public void setOpen(boolean open, boolean animate) {
		// Asking for the state already held does nothing, so a running slide is not restarted.
		if (this.open == open) {
			return;
		}
		this.open = open;
		content.clearAnimation();
		// 还没显示或没布局时直接切换
		if (!animate || !isShown() || getWidth() == 0) {
			content.setVisibility(open ? View.VISIBLE : View.GONE);
			return;
		}
		// 内容藏在把手一侧：把手在前则往前（负方向）藏，否则往后藏
		float hidden = indexOfChild(handle) < indexOfChild(content) ? -1f : 1f;
		boolean horizontal = getOrientation() == HORIZONTAL;
		float from = open ? hidden : 0f;
		float to = open ? 0f : hidden;
		Animation animation = horizontal
				? new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
						Animation.RELATIVE_TO_SELF, to, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0)
				: new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from,
						Animation.RELATIVE_TO_SELF, to);
		animation.setDuration(DURATION);
		final boolean opening = open;
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (!opening) {
					content.setVisibility(View.GONE);
				}
			}
		});
		content.setVisibility(View.VISIBLE);
		content.startAnimation(animation);
	}
}
