/*
 * A SeekBar whose progress and thumb are tinted with the skin's selected text color when init is
 * called. The color is read only at that moment, so after a skin change init must be called again.
 */
package com.zaltatro.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zaltatro.common.skin.SkinColorUtil;

/**
 * 皮肤色的进度条。
 */
public class KGSeekBar extends SeekBar {

	public KGSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 用当前皮肤色给进度和滑块着色。 */
	public void init(Context context) {
		ColorStateList color = ColorStateList.valueOf(SkinColorUtil.getSelectedTextColor(context));
		setProgressTintList(color);
		setThumbTintList(color);
	}
}
