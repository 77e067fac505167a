/*
 * Fetches the resource bundle from the configured RES_DOWNLOAD address on a new background thread
 * and unpacks it into the directory returned by DeviceUtils.getFilesDirPath. Only the application
 * context is kept, so the thread does not hold the activity. Any exception is logged and dropped,
 * and a missing or empty body leaves the directory untouched.
 */
package com.zaltatro.fm.download;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.util.ZipExtractor;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BytesResponseHandler;
import com.zaltatro.fm.common.GetRequest;
import com.zaltatro.fm.util.DeviceUtils;

import java.io.ByteArrayInputStream;

/**
 * 下载资源包（listen.fm.res.download，一个 zip：hosts.json、source.zip 等）并解压到资源目录
 * DeviceUtils.getFilesDirPath。在后台线程执行。
 */
public class DownloadResTask {

	private final Context context;

	public DownloadResTask(FragmentActivity activity) {
		this.context = activity.getApplicationContext();
	}

	public void execute() {
		new Thread("fm-download-res") {
			@Override
			public void run() {
				try {
					download();
				} catch (Exception e) {
					LogUtil.log("DownloadResTask", "resource bundle not downloaded: " + e);
				}
			}
		}.start();
	}

	void download() throws Exception {
		BytesResponseHandler response = new BytesResponseHandler("DownloadResTask");
		NetworkClient.getInstance().request(new GetRequest(ConfigManager.getInstance().getConfig(FMChannelKeys.RES_DOWNLOAD)), response);
		// The handler's data is read right after request returns. Null or zero bytes means nothing
		// is extracted.
		if (response.getData() == null || response.getData().length == 0) {
			return;
		}
		new ZipExtractor().extract(new ByteArrayInputStream(response.getData()),
				DeviceUtils.getFilesDirPath(context), null);
	}
}
