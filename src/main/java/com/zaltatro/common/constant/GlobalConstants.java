/*
 * Computes the snapshot path once, when the class loads, from the application cache directory, so
 * KGCommonApplication.onCreate must run first.
 */
package com.zaltatro.common.constant;

import com.zaltatro.common.app.KGCommonApplication;

import java.io.File;

public class GlobalConstants {

	/** 分享时保存页面截图的文件（应用缓存目录下） */
	public static final String VIEW_SNAPSHOT_PATH =
			new File(KGCommonApplication.getContext().getCacheDir(), "fm_view_snapshot.jpg").getAbsolutePath();
}
