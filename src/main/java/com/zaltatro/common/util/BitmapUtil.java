/*
 * Blocking image helpers. loadBytes sends a GET through NetworkClient into a BytesResponseHandler,
 * and loadBitmap decodes the result. saveBitmap writes a compressed bitmap to disk, creating
 * parent folders.
 */
package com.zaltatro.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.fm.common.BytesResponseHandler;
import com.zaltatro.fm.common.GetRequest;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/** 同步下载并解码图片；失败返回 null。不要在主线程调用。 */
	public static Bitmap loadBitmap(String url) {
		byte[] data = loadBytes(url);
		// decodeByteArray also returns null for bytes it cannot decode.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** 同步下载图片数据；失败返回 null。 */
	public static byte[] loadBytes(String url) {
		BytesResponseHandler response = new BytesResponseHandler("BitmapUtil");
		try {
			NetworkClient.getInstance().request(new GetRequest(url), response);
		} catch (Exception e) {
			// Exceptions are printed, not thrown, and the handler's data is returned either way.
			e.printStackTrace();
		}
		return response.getData();
	}

	/** 把位图按 format 写到 path（建好上级目录）；位图为空或写失败返回 false。 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is ignored; a folder that could not be made shows up as an
			// exception when the stream opens, giving false.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 applies to lossy formats such as JPEG; PNG ignores it.
			boolean ok = bitmap.compress(format, 90, out);
			out.flush();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// A failure while closing is swallowed and does not change the returned result.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
