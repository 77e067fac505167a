package com.zaltatro.fm.resource;

import android.content.Context;

import com.zaltatro.fm.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 资源库文件管理：把资源包 source.zip 中的 databases/resource.db 解到数据库目录
 */
public class DbFileManager {
	private static final String SOURCE_ZIP = "source.zip";
	private static final String DB_ENTRY = "databases/resource.db";

	private final Context context;

	public DbFileManager(Context context) {
		this.context = context;
	}

	/**
	 * 资源包不在 files 目录时先从 assets 拷出，再解出 resource.db（先写临时文件，完成后替换）
	 *
	 * @return 成功解出返回 true
	 */
	public boolean unzip() {
		File zipFile = new File(DeviceUtils.getSourceZipPath(context));
		try {
			if (!zipFile.exists()) {
				InputStream asset = DeviceUtils.openAsset(context, SOURCE_ZIP);
				if (asset == null) {
					return false;
				}
				File tmpZip = new File(zipFile.getPath() + ".tmp");
				copy(asset, tmpZip);
				if (!tmpZip.renameTo(zipFile)) {
					return false;
				}
			}
			File dbFile = new File(DeviceUtils.getResourceDbPath(context));
			File dir = dbFile.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					if (DB_ENTRY.equals(entry.getName())) {
						File tmpDb = new File(dbFile.getPath() + ".tmp");
						copy(zis, tmpDb);
						return tmpDb.renameTo(dbFile);
					}
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 写出 in 的剩余内容到 target；in 为 ZipInputStream 时不关闭
	 */
	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			if (!(in instanceof ZipInputStream)) {
				in.close();
			}
		}
	}
}
