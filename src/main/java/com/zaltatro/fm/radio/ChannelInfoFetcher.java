/*
 * Sends a GET for one channel key to the URL configured under PROGRAM_CHANNEL_DATE_LIST and
 * returns the raw response body as text. fetchChannelInfo builds the request from a one-entry
 * parameter map, runs it through the shared NetworkClient with a handler that keeps the bytes it
 * is given, then decodes those bytes. Nothing is parsed here.
 */
package com.zaltatro.fm.radio;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ChannelInfoFetcher {
	
	public String fetchChannelInfo(long channelKey) throws Exception{
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();		
		// The key goes out as the parameter named "1"; getUrl appends getParamsString() to the
		// configured base address.
		params.put("1",channelKey);

		ChannelInfoRequest req = new ChannelInfoRequest(params);
		ChannelInfoResponse res = new ChannelInfoResponse();
		
		try {
			NetworkClient.getInstance().request(req, res);
			byte[] data = res.getData();
			// Decodes with the platform default charset. When setContext was never called, data is
			// null and the String constructor throws; like network errors, that reaches the
			// caller.
			return new String(data);
		} catch (Exception e){
			throw e;
		} 
		
	}
	
	private class ChannelInfoRequest extends BaseRequest{

		public ChannelInfoRequest(LinkedHashMap<String, Object> args) {
			setParams(args);
		}

		public String getRequestModuleName() {
			return null;
		}

		public String getRequestType() {
			return "GET";
		}

		public String getUrl() {
			String url = 
					  ConfigManager.getInstance().getConfig(FMChannelKeys.PROGRAM_CHANNEL_DATE_LIST)
					+ getParamsString();
			return url;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}

	}

	class ChannelInfoResponse extends BaseResponseHandler<Object>{
		
		private byte[] data;

		public void getResponseData(Object t) {}

		public void setContext(byte[] data) {
			this.data = data;
		}
		
		public byte[] getData(){
			return data;
		}
		
		public HttpProtocol.ResponseType getResponseType() {
			return HttpProtocol.ResponseType.BYTES;
		}

		public void onHeaderException(int netException, String url, int status,
				Header[] headers) {
		}

		public void onContentException(int netException, String url, int status,
				byte[] content) {
		}
	}

}
