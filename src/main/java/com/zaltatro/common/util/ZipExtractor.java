/*
 * Unpacks every entry of a zip stream into a directory and recreates its folders along the way.
 * Each file is written through one shared 8 KB buffer. Any IOException stops extraction and
 * returns false, and the zip stream is closed on every path once it has been created.
 */
package com.zaltatro.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 将 zip 数据流解压到指定目录
 */
public class ZipExtractor {

	/**
	 * 解压 src 中的全部条目到 destDir 下，目录结构照搬；src 会被关闭。
	 *
	 * @param unused 未使用
	 * @return 全部解压成功返回 true
	 */
	public boolean extract(InputStream src, String destDir, Object unused) {
		// Null input returns false before src is wrapped, so in that case src is not closed.
		if (src == null || destDir == null) {
			return false;
		}
		ZipInputStream zis = new ZipInputStream(src);
		byte[] buffer = new byte[8192];
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				// Parents are created here because an archive may list a file before its directory
				// entry, or with no directory entry at all.
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					// At the end of the current entry read returns -1, which ends this copy loop
					// before moving on to the next entry.
					while ((len = zis.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
				zis.closeEntry();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
			}
		}
	}
}
