package com.zaltatro.fm.stats;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计上报：对配置的统计地址发 GET，参数放在查询串里，在后台线程执行
 */
public class StatsSender {

    public static void send(final ConfigKey key, final LinkedHashMap<String, Object> values) {
        new Thread("fm-stats") {
            @Override
            public void run() {
                try {
                    NetworkClient.getInstance().request(new StatsRequest(buildUrl(key, values)), new IgnoredResponse());
                } catch (Exception e) {
                    LogUtil.log("stats", "report failed: " + e);
                }
            }
        }.start();
    }

    static String buildUrl(ConfigKey key, LinkedHashMap<String, Object> values) throws Exception {
        StringBuilder sb = new StringBuilder(ConfigManager.getInstance().getConfig(key));
        char sep = '?';
        for (Map.Entry<String, Object> value : values.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(value.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(value.getValue()), "UTF-8"));
            sep = '&';
        }
        return sb.toString();
    }

    private static class StatsRequest extends BaseRequest {
        private final String url;

        StatsRequest(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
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

    /** 统计请求不关心返回内容 */
    private static class IgnoredResponse extends BaseResponseHandler<Object> {
        public void getResponseData(Object response) {
        }

        public void setContext(byte[] data) {
        }

        public HttpProtocol.ResponseType getResponseType() {
            return HttpProtocol.ResponseType.BYTES;
        }

        public void onHeaderException(int netException, String url, int statusCode, Header[] headers) {
            LogUtil.log("stats", "report rejected: " + statusCode + " " + url);
        }

        public void onContentException(int netException, String url, int statusCode, byte[] content) {
        }
    }
}
