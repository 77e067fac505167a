/*
 * Builds the absolute path of a fixed share image in a "share" folder under the app cache
 * directory; neither the folder nor the file is created here.
 */
package com.zaltatro.common.util;

import com.zaltatro.common.app.KGCommonApplication;

import java.io.File;

public class StorageUtil {

	/** 分享用的临时图片文件（应用缓存目录下）。 */
	public static String getShareImagePath() {
		File dir = new File(KGCommonApplication.getContext().getCacheDir(), "share");
		return new File(dir, "fm_share_image.jpg").getAbsolutePath();
	}
}
