/*
 * Dialog whose only addition is a required theme resource, passed to the platform Dialog
 * constructor.
 */
package com.zaltatro.fm.framework.component.base;

import android.app.Dialog;
import android.content.Context;

/**
 * 使用指定主题的对话框
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
