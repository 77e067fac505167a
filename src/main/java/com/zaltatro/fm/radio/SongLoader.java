/*
 * Fetches song details for a batch of channel keys from the SOUNDHOUND_LIST URL and returns them
 * keyed by channel key. loadSongs sends the keys as a GET through the shared NetworkClient, then
 * has the handler parse the stored body. Network errors propagate to the caller. Each channel maps
 * to at most one SongEntry, the last one listed for it.
 */
package com.zaltatro.fm.radio;

import android.text.TextUtils;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SongLoader {

	private static SongLoader instance;

	public static SongLoader getInstance() {
		if (instance == null) {
			instance = new SongLoader();
		}
		return instance;
	}

	private SongLoader() {
	}

	/**
	 * 批量获取歌词
	 * */
	public HashMap<Long, SongEntry> loadSongs(String keys) throws Exception {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		// The keys string is sent unchanged as the parameter named "1".
		params.put("1", keys);

		SongListRequest req = new SongListRequest(params);
		SongListResponse res = new SongListResponse();

		try {
			NetworkClient.getInstance().request(req, res);
			// An empty or unreadable batch is an empty map, so the next batch is still asked for.
			HashMap<Long, SongEntry> songs = res.parseSongs();
			return songs == null ? new HashMap<Long, SongEntry>() : songs;
		} catch (Exception e) {
			throw e;
		}
	}
    
	/**
	 * 批量获取歌词请求参数设置
	 * 
	 */
	private class SongListRequest extends BaseRequest {

		public SongListRequest(LinkedHashMap<String, Object> args) {
			setParams(args);
		}

		public String getRequestModuleName() {
			return null;
		}

		public String getRequestType() {
			return "GET";
		}

		public String getUrl() {
			String url = ConfigManager.getInstance().getConfig(FMChannelKeys.SOUNDHOUND_LIST) + getParamsString();
			return url;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}
	}

	/**
	 * 批量获取歌词返回结果
	 */
	class SongListResponse extends BaseResponseHandler<Object> {

		/**
		 * Holds the bytes given to setContext. Null means no body arrived, and parseSongs then
		 * returns null.
		 */
		private byte[] data;

		public void getResponseData(Object t) {
		}

		public void setContext(byte[] data) {
			this.data = data;
		}

		public HashMap<Long, SongEntry> parseSongs() {
			if (data != null) {
				String respStr = new String(data);
				try {
					JSONObject result = new JSONObject(respStr);
					// Both status and data must be present and non-null; otherwise the result is
					// null.
					if (result.isNull("status") || result.isNull("data")) {
						return null;
					}
					// getString also yields a nested array as JSON text, so data may be an array
					// or a string holding one.
					String content = result.getString("data");

					if (TextUtils.isEmpty(content)) {
						return null;
					}
					JSONArray jsonArray = new JSONArray(content);

					int length = jsonArray.length();
					JSONObject json = null;
					SongEntry entry = null;
					HashMap<Long, SongEntry> map = null;
					// A zero-length array leaves map null, so it returns null just like a failure.
					if (length > 0) {
						map = new HashMap<Long, SongEntry>();
						for (int i = 0; i < length; i++) {
							// A missing songname, singer or channel_key throws, and the catch
							// below drops the whole batch.
							json = (JSONObject) jsonArray.get(i);

							entry = new SongEntry();
							entry.setSongName(json.getString("songname"));
							entry.setSinger(json.getString("singer"));
							entry.setChannelKey(json.getLong("channel_key"));
							// lyric_url is optional; when it is absent or null, the entry's lyric
							// URL stays unset.
							if (!json.isNull("lyric_url")) {
								entry.setLyricUrl(json.getString("lyric_url"));
							} 
							
							// Keyed by channel_key, so two songs for one channel keep only the
							// later one.
							map.put(entry.getChannelKey(), entry);
						}
					}
					return map;
				} catch (Exception e) {
					return null;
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

		public void onContentException(int netException, String url,
				int status, byte[] content) {
		}
	}
}
