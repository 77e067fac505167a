package com.zaltatro.fm.download;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.util.ZipExtractor;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;
import com.zaltatro.fm.util.DeviceUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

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

    /**
     * @return 是否下载并解压成功
     */
    boolean download() throws Exception {
        ResResponse response = new ResResponse();
        NetworkClient.getInstance().request(new ResRequest(), response);
        if (response.data == null || response.data.length == 0) {
            return false;
        }
        return new ZipExtractor().extract(new ByteArrayInputStream(response.data),
                DeviceUtils.getFilesDirPath(context), null);
    }

    private static class ResRequest extends BaseRequest {
        public String getUrl() {
            return ConfigManager.getInstance().getConfig(FMChannelKeys.RES_DOWNLOAD);
        }

        public String getRequestType() {
            return "GET";
        }

        public HttpEntity getPostRequestEntity() {
            return null;
        }

        public String getRequestModuleName() {
            return null;
        }
    }

    private static class ResResponse extends BaseResponseHandler<Object> {
        byte[] data;

        public void getResponseData(Object response) {
        }

        public void setContext(byte[] data) {
            this.data = data;
        }

        public HttpProtocol.ResponseType getResponseType() {
            return HttpProtocol.ResponseType.BYTES;
        }

        public void onHeaderException(int netException, String url, int statusCode, Header[] headers) {
            LogUtil.log("DownloadResTask", "download failed: " + statusCode + " " + url);
        }

        public void onContentException(int netException, String url, int statusCode, byte[] content) {
        }
    }
}
