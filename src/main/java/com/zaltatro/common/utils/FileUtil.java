/*
 * Thin helpers over java.io for existence checks, directory and file creation, whole-array writes
 * and reading a stream to bytes. Failures mostly come back as false or null rather than as
 * exceptions. readBytes is the exception: it passes IO errors on to the caller after closing its
 * stream.
 */
package com.zaltatro.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** createFile 的模式：已存在时先删除再建 */
	public static final int MODE_OVERWRITE = 1;

	public static boolean isFileExist(String path) {
		// A null or empty path counts as missing without touching the file system.
		return !StringUtil.isEmpty(path) && new File(path).exists();
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// Returns true if the directory already exists or was just created. A regular file at the
		// path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path) {
		if (StringUtil.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		// A missing file returns false without attempting a delete.
		return file.exists() && file.delete();
	}

	/**
	 * 创建文件（含上级目录）；mode 为 MODE_OVERWRITE 时已有文件先删除
	 */
	public static File createFile(String path, int mode) {
		File file = new File(path);
		try {
			// Any mode other than MODE_OVERWRITE keeps an existing file and its contents.
			if (file.exists() && mode == MODE_OVERWRITE) {
				file.delete();
			}
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// A file that already exists is returned unchanged; only a missing file is created
			// empty.
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	public static boolean writeFile(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so data replaces its whole contents.
			// The parent directory must already exist.
			out = new FileOutputStream(path);
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** 文件不存在或不可读时为 null */
	public static InputStream openInputStream(String path) {
		try {
			// The caller owns the returned stream and must close it, for example by passing it to
			// readBytes.
			return new FileInputStream(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** 读完并关闭流 */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8 KB chunks until end of stream and grows the in-memory buffer as needed.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws, so the caller never has to close it
			// after this call.
			in.close();
		}
	}
}
