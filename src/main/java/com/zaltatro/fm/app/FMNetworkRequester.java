/*
 * Sends a GET request to the configured default channel address and hands the raw response bytes
 * to an HttpResponse that the caller supplies. sendRequest pairs the caller's RequestPackage with
 * a new ResponsePackage and lets NetworkClient run the request. It then asks the ResponsePackage
 * to deliver the bytes it stored. The inner classes are not static, so they must be created
 * through an FMNetworkRequester instance.
 */
package com.zaltatro.fm.app;

import android.content.Context;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponse;
import com.zaltatro.fm.common.BaseResponseHandler;

import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 网络请求代理类
 */
public class FMNetworkRequester{

    protected Context context = null;

    public FMNetworkRequester(Context ctx) {
        this.context = ctx;
    }

    /**
     * Exceptions from NetworkClient propagate to the caller. Delivery is attempted only after
     * request returns, and onData runs only if setContext has stored bytes by then.
     */
    public void sendRequest(RequestPackage requestPackage, HttpResponse httpResponse) throws Exception {
        ResponsePackage responsePackage = new ResponsePackage();

        NetworkClient.getInstance().request(requestPackage, responsePackage);
        responsePackage.getResponseData(httpResponse);
    }

    public class RequestPackage extends BaseRequest {

        public RequestPackage(LinkedHashMap<String, Object> params) {
            setParams(params);
        }

        @Override
        public String getUrl() {
            // The base plus the params as path segments, e.g. base "B" plus {"0":"v7"} gives
            // "B/v7".
            return ConfigManager.getInstance().getConfig(FMChannelKeys.CHANNEL_DEFAULT) + getParamsString();
        }

        @Override
        public HttpEntity getPostRequestEntity() {
            return null;
        }

        @Override
        public String getRequestType() {
            return "GET";
        }

        @Override
        public String getRequestModuleName() {
            return null;
        }

    }

    public class ResponsePackage extends BaseResponseHandler<HttpResponse> {

        private byte[] data;

        @Override
        public void getResponseData(Object data) {
            // Casts its argument, so any object other than an HttpResponse throws
            // ClassCastException.
            deliverData((HttpResponse) data);
        }

        /**
         * Both error hooks are empty, so header and content failures trigger no callback from this
         * handler.
         */
        @Override
        public void onHeaderException(int netException, String url, int statusCode, Header[] headers) {
        }

        @Override
        public void onContentException(int netException, String url, int statusCode, byte[] content) {
        }

        /**
         * Stores the bytes that deliverData later passes on; until this is called, data stays
         * null.
         */
        public void setContext(byte[] data) {
            this.data = data;
        }

        public void deliverData(HttpResponse response) {
            if (null != data) {
                response.onData(data);
            }
        }

        @Override
        public HttpProtocol.ResponseType getResponseType() {
            // Asks for the body as raw bytes, which matches the byte array that onData receives.
            return HttpProtocol.ResponseType.BYTES;
        }
    }

    /**
     * Callers subclass this to receive the body bytes.
     */
    public abstract class HttpResponse extends BaseResponse {
        public abstract void onData(byte[] data);
    }
}
