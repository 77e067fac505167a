/*
 * Fetches now-playing details for a set of channel keys and turns the JSON reply into RadioEntry
 * objects. loadChannels sends the keys as a GET to the PROGRAM_LIST URL through the shared
 * NetworkClient. It then has the handler parse the stored body into a fresh ChannelResponse, which
 * is returned in every case. Network errors are swallowed, so a caller sees failure only as an
 * unset success flag and an empty channel list.
 */
package com.zaltatro.fm.radio;

import android.text.TextUtils;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.network.handler.ResponseHandler;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelKeysLoader {
	
	private static ChannelKeysLoader instance;
	
	public static ChannelKeysLoader getInstance() {
		if (instance == null) {
			instance = new ChannelKeysLoader();
		}
		return instance;
	}
	
	private ChannelKeysLoader() {
	}
	
	/**
	 * 根据电台Key获取电台播放节目信息
	 * @param keys     电台ID
	 */
	public ChannelResponse loadChannels(String keys) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("1", keys);

		ChannelKeysRequest req = new ChannelKeysRequest(params);
		ResponseHandler res = new ChannelKeysResponse();
		ChannelResponse channelResponse = new ChannelResponse();
		
		try {
			NetworkClient.getInstance().request(req, res);
		} catch (Exception e) {
		}
		// Parsing runs even after a failed request. If no body was stored, the handler leaves
		// channelResponse as created, with its default empty list.
		res.getResponseData(channelResponse);
		
		return channelResponse;
	}
	
	private class ChannelKeysRequest extends BaseRequest {
		
		public ChannelKeysRequest(LinkedHashMap<String, Object> args) {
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
					  ConfigManager.getInstance().getConfig(FMChannelKeys.PROGRAM_LIST)
					+ getParamsString();
			return url;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}
	}

	private class ChannelKeysResponse extends BaseResponseHandler<ChannelResponse>{
		
		private byte[] data;
		
		public void getResponseData(Object t) {
			parseResponse((ChannelResponse) t);
		}
		
		public void setContext(byte[] data) {
			this.data = data;
		}
		
		public void parseResponse(ChannelResponse httpResponse) {
			if (data != null) {
				
	            String respStr = new String(data);
	            try {
	            	JSONObject result = new JSONObject(respStr);
					// Only data is checked here, not status. A missing or null data leaves the
					// response unmarked.
					if (result.isNull("data")){
						return;
					}
					// getString also returns a nested array as its JSON text, so data may arrive
					// as a real array or as a string holding one.
					String content = result.getString("data");
					
					if (TextUtils.isEmpty(content)){
						return;
					}
					JSONArray jsonArray = new JSONArray(content);
					
					int length = jsonArray.length();
					JSONObject json;
					RadioEntry channel;
					if (length > 0){
						ArrayList<RadioEntry> allChannels = new ArrayList<RadioEntry>();
						HashMap<Long, RadioEntry> channelHashMap = new HashMap<Long, RadioEntry>();
						
						// A missing required field such as channel_key or listener_count throws.
						// Because results are stored only after the loop, the catch then discards
						// the whole batch.
						for (int i = 0; i < length; i ++){
							json = (JSONObject) jsonArray.get(i);
							
							channel = new RadioEntry();
							
							channel.setRadioKey(json.getLong("channel_key"));
							channel.setChannelName(json.getString("channel_name"));
							if (!json.isNull("hz")){
								String hz = json.getString("hz");
								// hz is cut at its first space, so "97.4 MHz" stores "97.4". Empty
								// text and the literal string null are skipped, leaving the
								// frequency unset.
								if (!TextUtils.isEmpty(hz)
										&& !hz.equals("null")){
									String[] frequency = hz.split(" ");
									channel.setFrequency(frequency[0]);
								} 
							}
							channel.setImageUrl(json.getString("channel_image_url"));
							channel.setProgramKey(json.getLong("program_key"));
							channel.setProgramName(json.getString("program_name"));
							channel.setListenerCount(json.getInt("listener_count"));
							if (!json.isNull("program_compere")){
								channel.setCompere(json.getString("program_compere"));
							}
							// A repeated channel_key keeps only the last entry in the map, while
							// the list holds both.
							channelHashMap.put(channel.getRadioKey(), channel);
							allChannels.add(channel);
						}
						// Success is flagged only for a non-empty array. Zero entries leave the
						// response as it was created.
						httpResponse.setSuccess(true);
						httpResponse.setChannels(allChannels);
						httpResponse.setChannelMap(channelHashMap);
					}
				} catch (Exception e) {
				}
	        }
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
