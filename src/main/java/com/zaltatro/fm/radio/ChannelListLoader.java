/*
 * Downloads the ranked channel list from the RANK_LIST URL and returns its data array as it is.
 * fetchChannelList runs a parameterless GET through the shared NetworkClient, then asks the
 * handler to parse the bytes it stored. Network failures propagate to the caller, while a missing
 * or unreadable body yields null.
 */
package com.zaltatro.fm.radio;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListLoader {
	
	private static ChannelListLoader instance;
	
	public static ChannelListLoader getInstance(){
		if(instance == null){
			instance = new ChannelListLoader();
		}
		return instance;
	}
	
	private ChannelListLoader(){}
	
	public JSONArray fetchChannelList() throws Exception{
		ChannelListRequest req = new ChannelListRequest();
		ChannelListResponse res = new ChannelListResponse();
		
		try {
			NetworkClient.getInstance().request(req, res);
			// parseJsonArray may return null, so callers must check before reading the array.
			return res.parseJsonArray();
		} catch (Exception e){
			throw e;
		} 
	}
	
	private class ChannelListRequest extends BaseRequest{

		public String getRequestModuleName() {
			return null;
		}

		public String getRequestType() {
			return "GET";
		}

		public String getUrl() {
			String url = 
					  ConfigManager.getInstance().getConfig(FMChannelKeys.RANK_LIST)
					+ getParamsString();
			return url;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}

	}

	class ChannelListResponse extends BaseResponseHandler<Object>{
		
		private byte[] data;

		public void getResponseData(Object t) {}

		public void setContext(byte[] data) {
			this.data = data;
		}
		
		public JSONArray parseJsonArray(){
			if (data != null) {
	            String respStr = new String(data);
	            try {
	            	JSONObject result = new JSONObject(respStr);
					// Both status and data must be present and non-null; otherwise the result is
					// null.
					if (result.isNull("status") || result.isNull("data")){
						return null;
					}
					// Unlike the other loaders, data must be a real JSON array here. A string
					// holding an array makes getJSONArray throw, and the catch turns that into
					// null.
					JSONArray jsonArray = result.getJSONArray("data");
					if (jsonArray != null){
						return jsonArray;
					}
				} catch (Exception e) {
				}
	        }
			return null;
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
