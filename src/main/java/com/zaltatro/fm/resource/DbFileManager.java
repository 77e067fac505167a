/*
 * Restores the resource database by extracting the whole source.zip archive into the app's data
 * directory.
 */
package com.zaltatro.fm.resource;

import android.content.Context;

import com.zaltatro.common.util.ZipExtractor;
import com.zaltatro.fm.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源库文件管理：把资源包 source.zip 整个解到应用数据目录，其中的 databases/resource.db 即资源库
 */
public class DbFileManager {
	private static final String SOURCE_ZIP = "source.zip";

	private final Context context;

	public DbFileManager(Context context) {
		this.context = context;
	}

	/**
	 * 解压 files 目录中的资源包（没有时用 assets 中的）到应用数据目录
	 *
	 * @return 解压成功且数据库目录中有 resource.db 时返回 true
	 */
	public boolean unzip() {
		File zipFile = new File(DeviceUtils.getSourceZipPath(context));
		InputStream source;
		try {
			// A source.zip already in the files directory takes precedence over the copy in
			// assets. If neither can be opened, unzip returns false.
			source = zipFile.exists() ? new FileInputStream(zipFile) : DeviceUtils.openAsset(context, SOURCE_ZIP);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Extracting into the parent of the files directory places the archive's database where
		// getResourceDbPath looks. The file check runs only if extraction succeeded.
		return new ZipExtractor().extract(source, DeviceUtils.getFilesParentPath(context) + "/", null)
				&& new File(DeviceUtils.getResourceDbPath(context)).isFile();
	}
}
