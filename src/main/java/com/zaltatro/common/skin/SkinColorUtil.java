/*
 * Reads the selected-text color from app resources on every call.
 */
package com.zaltatro.common.skin;

import android.content.Context;

import com.zaltatro.android.R;

/**
 * 皮肤颜色：选中项（当前节目、选中的标签等）的文字颜色。
 */
public class SkinColorUtil {

	public static int getSelectedTextColor(Context context) {
		return context.getResources().getColor(R.color.fm_skin_selected_text_color);
	}
}
