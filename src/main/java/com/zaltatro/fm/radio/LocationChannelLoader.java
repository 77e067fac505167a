/*
 * Fetches the channels ranked for a location key and returns them as RadioEntry objects, reordered
 * by the user's city when it is known. loadChannelsByLocation sends a GET to the RANK_LOCATION URL
 * through the shared NetworkClient and records that client's network info. It then has the handler
 * parse the stored body into a fresh ChannelResponse. Network errors are swallowed, so failure
 * shows as an unset success flag and an empty list. Parsing is all-or-nothing, because results are
 * stored only after every entry has been read.
 */
package com.zaltatro.fm.radio;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.network.handler.ResponseHandler;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationChannelLoader {
	
	private Context context;
	
	public LocationChannelLoader(Context context) {
		this.context = context;
	}
	
	/**
	 * 根据位置信息key，获取电台列表
	 * @param location_key   位置信息的ID
	 */
	public ChannelResponse loadChannelsByLocation(int location_key) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("1", location_key);
		LocationChannelRequest req = new LocationChannelRequest(params);
		ResponseHandler res = new LocationChannelResponse();
		ChannelResponse channelResponse = new ChannelResponse();
		
		NetworkClient httpClient = NetworkClient.getInstance();
		try {
			httpClient.request(req, res);
		} catch (Exception e) {
		}
		// This is read from the shared client right after the call, even when the call threw, so
		// callers can inspect what happened on a failed load.
		channelResponse.networkInfo = httpClient.getNetworkInfo();
		res.getResponseData(channelResponse);
		
		return channelResponse;
	}
	
	private class LocationChannelRequest extends BaseRequest {
		
		public LocationChannelRequest(LinkedHashMap<String, Object> args) {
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
					  ConfigManager.getInstance().getConfig(FMChannelKeys.RANK_LOCATION)
					+ getParamsString();
			return url;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}
	}

	private class LocationChannelResponse extends BaseResponseHandler<ChannelResponse>{
		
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
					// Unlike ChannelKeysLoader, status must also be present here. If either field
					// is absent or null, parsing ends with the response untouched.
					if (result.isNull("status") || result.isNull("data")){
						return;
					}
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
						
						for (int i = 0; i < length; i ++){
							json = (JSONObject) jsonArray.get(i);
							
							channel = new RadioEntry();
							
							channel.setRadioKey(json.getLong("channel_key"));
							channel.setChannelName(json.getString("channel_name"));
							if (!json.isNull("hz")){
								String hz = json.getString("hz");
								// Only the literal text null is skipped. An empty hz splits to a
								// single empty string, which becomes the frequency.
								if (!hz.equals("null")){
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
							// The map and the list share the same objects, so sorting the list
							// below does not affect map lookups.
							channelHashMap.put(channel.getRadioKey(), channel);
							allChannels.add(channel);
						}
						
						// 若用户位置获取成功，根据位置信息对channel进行降序排序
						if (MessagePrefs.getInstance().isCanGetUserProvince()){
							// The sort runs only when the preferences say the province was
							// obtained and the trimmed city is not empty; otherwise server order
							// stands.
							final String city = DeviceUtils.trimCityName(MessagePrefs.getInstance().getCity());
							if (!TextUtils.isEmpty(city)){
								// Sorts by the position of the city within each channel name, with
								// the larger index first and names lacking it (index -1) last.
								// With city X, the names "XFM", "abcX" and "Other" have indexes 0,
								// 3 and -1, which gives abcX, XFM, Other. Equal indexes compare as
								// 0, and Collections.sort is stable, so ties keep server order.
								Collections.sort(allChannels, new Comparator() {
					                public int compare(final Object o1, final Object o2) {
										return compareByCity((RadioEntry) o1, (RadioEntry) o2);
					                }
					                
					                public int compareByCity(final RadioEntry lhs, final RadioEntry rhs) {
					                	int first = lhs.getChannelName().indexOf(city);
					                	int second = rhs.getChannelName().indexOf(city);
					                	// Returning 1 when lhs has the smaller index places it
					                	// after rhs, which produces the descending order.
					                	if (first < second)
					                		return 1;
					                	else
					                		if (first > second)
					                			return -1;
					                		else
					                			return 0;
					                }
					            });
							}
						}
						// Reached only for a non-empty array in which every entry parsed.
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
