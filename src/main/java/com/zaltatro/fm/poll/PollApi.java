/*
 * Requests the live program of a set of radio channels and the song now playing on one channel,
 * and parses the JSON replies into RadioEntry objects. Each fetch fills an insertion-ordered map
 * with parameters keyed "0", "1" and "2", hands it with a new response to the inherited
 * sendRequest, and returns that response for the caller to read. Both responses parse a top-level
 * "data" field that holds an array, and both catch their own parse errors.
 */
package com.zaltatro.fm.poll;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.app.FMChannelKeys;
import com.zaltatro.fm.app.FMNetworkRequester;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轮寻接口
 * 功能：获取直播的节目信息及歌曲信息
 *
 */
public class PollApi extends FMNetworkRequester {

	public PollApi(Context appContext) {
		super(appContext);
	}

	/**
	 * 轮寻节目列表数据
	 * @param radioKeys 电台KEY，请求时用*连接
	 * @return ChannelListResponse
	 * @throws Exception
	 */
	public ChannelListResponse fetchProgramList(ArrayList<Long> radioKeys) throws Exception {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("0", "v7");
		params.put("1", "program_list");
		StringBuffer sb = new StringBuffer();
		// Joins the keys with "*" and then drops the trailing separator: keys 101 and 202 give
		// "101*202*" and then "101*202", and an empty list gives an empty value.
		for(int i=0; i<radioKeys.size(); i++) {
			sb.append(radioKeys.get(i));
			sb.append("*");
		}
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
		}
		// The StringBuffer itself is stored as the value, not a String copy of it.
		params.put("2", sb);
		ChannelListResponse channelListResponse = new ChannelListResponse();
		sendRequest(new ProgramListRequest(params), channelListResponse);
		return channelListResponse;
	}

	/***
	 * 轮寻歌曲信息
	 * @param channel_key 电台KEY
	 * @return SongInfoResponse
	 * @throws Exception
	 */
	public SongInfoResponse fetchSongInfo(long channel_key) throws Exception {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("0", "v7");
		params.put("1", "soundhound_list");
		params.put("2", channel_key);

		SongInfoResponse songInfoResponse = new SongInfoResponse();
		sendRequest(new SongInfoRequest(params), songInfoResponse);
		return songInfoResponse;
	}

	/**
	 * 轮寻节目列表数据请求
	 * 
	 */
	public class ProgramListRequest extends RequestPackage {

		/**
		 * Adds nothing to RequestPackage, so this request uses the inherited URL, unlike
		 * SongInfoRequest.
		 */
		public ProgramListRequest(LinkedHashMap<String, Object> para) {
			super(para);
		}
	}
	
	/**
	 * 轮寻节目列表数据响应
	 * 
	 */
	public class ChannelListResponse extends HttpResponse {
		
		/**
		 * 一组电台信息
		 */
		private ArrayList<RadioEntry> channels = null;
		
		public ChannelListResponse() {
		}
		
		@Override
		public void onData(byte[] data) {
			// Null data leaves channels null, and so do a missing or null "data" field and an
			// empty array.
			if(data == null) {
				return;
			}
			
			// Decodes the bytes with the platform default charset.
			String json = new String(data);
			try {
				JSONObject jsonObject = new JSONObject(json);
				if(!jsonObject.isNull("data")) {
					String channel_value = jsonObject.getString("data");
					if(!TextUtils.isEmpty(channel_value)) {
						// Reading "data" as a string and parsing it again accepts either a real
						// array or a string that holds one.
						JSONArray jsonArray = new JSONArray(channel_value);
						int length = jsonArray.length();
						if(length > 0) {
							// The list is created only for a non-empty array, so callers must
							// treat a null result as no channels.
							channels = new ArrayList<RadioEntry>();
							for(int i=0; i<length; i++) {
								// An element that is not an object throws ClassCastException,
								// which the catch below absorbs.
								JSONObject info = (JSONObject)jsonArray.get(i);
								RadioEntry channel = new RadioEntry();
								// getLong, getString and getInt throw when a key is missing, so
								// each element must have channel_key, channel_name,
								// channel_image_url, program_key, program_name and listener_count.
								channel.setRadioKey(info.getLong("channel_key")); // 电台KEY
								channel.setChannelName(info.getString("channel_name")); // 电台名称
								if (!info.isNull("hz")) {
									String hz = info.getString("hz");
									// The literal text "null" is skipped too, and only the first
									// space-separated token is kept, so "97.4 FM" becomes "97.4".
									if (!TextUtils.isEmpty(hz) && !hz.equals("null")) {
										channel.setFrequency(hz.split(" ")[0]); // 电台频率
									}
								}
								channel.setImageUrl(info.getString("channel_image_url")); // 电台封面图片
								channel.setProgramKey(info.getLong("program_key")); // 节目KEY
								channel.setProgramName(info.getString("program_name")); // 节目名称
								channel.setListenerCount(info.getInt("listener_count")); // 收听人数
								if (!info.isNull("program_compere")) {
									channel.setCompere(info.getString("program_compere"));
								}
								// An element that fails to parse stops the loop, but the entries
								// added before it stay in channels, because the catch below only
								// discards the error.
								channels.add(channel);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		
		public ArrayList<RadioEntry> getChannels() {
			return channels;
		}
	}
	
	/**
	 * 轮寻歌曲信息请求
	 * 功能：获取正在直播的歌曲信息
	 *
	 */
	public class SongInfoRequest extends RequestPackage {

		/**
		 * Overrides getUrl, so song requests go to the configured default-channel base instead of
		 * the inherited URL.
		 */
		public SongInfoRequest(LinkedHashMap<String, Object> para) {
			super(para);
		}
		
		/**
		 * 获取歌曲信息请求URL 
		 */
		@Override
		public String getUrl() {
			// The configured default-channel URL plus the params as path segments, e.g.
			// "<base>/v7/soundhound_list/<key>".
			return ConfigManager.getInstance().getConfig(FMChannelKeys.CHANNEL_DEFAULT) + getParamsString();
		}
	}
	
	/**
	 * 轮寻歌曲信息响应
	 * 
	 */
	public class SongInfoResponse extends HttpResponse {
		// A failed request delivers no data and leaves an empty entry, so the channel is asked again.
		private RadioEntry radioEntry = new RadioEntry();
		public SongInfoResponse() {
		}
		
		@Override
		public void onData(byte[] data) {
			// Reset so that a reused response never returns a previous entry.
			radioEntry = new RadioEntry();
			String json = new String(data);
			try {
				JSONObject jsonObject = new JSONObject(json);
				if(!jsonObject.isNull("data")) {
					String song_value = jsonObject.getString("data");
					
					if(!TextUtils.isEmpty(song_value)) {
						JSONArray jsonArray = new JSONArray(song_value);
						int length = jsonArray.length();
						if(length > 0) {
							// Only the first element of the array is read, and any others are
							// ignored.
							JSONObject object = (JSONObject)jsonArray.get(0);
							// A missing or non-numeric flag throws, and the catch then gives an
							// empty entry with songLoaded false.
							int flag = object.getInt("flag");
							// Only flag 0 gives null. Flag 1 and any unknown flag give an entry with
							// no song. Flag 2 gives an entry with the parsed song.
							if(flag == 0) {
								radioEntry = null;
							} else if(flag == 1) {
								// 无歌曲信息，仅返回空的电台对象
								radioEntry = new RadioEntry();
							} else if(flag == 2) {
								// Each field below is optional and is set only when its key is
								// present, so absent qualities keep the SongEntry defaults.
								radioEntry = new RadioEntry();
								SongEntry songEntry = new SongEntry();
								
								LogUtil.log("mof", "song mo:" + object.toString());
								
								// 1.歌名
								if (object.has("songname")) {
									songEntry.setSongName(object.getString("songname"));
								}
								
								// 2.歌手
								if (object.has("singer")) {
									songEntry.setSinger(object.getString("singer"));
								}
								
								// 3.歌词url
								if (object.has("lyric_url")) {
									songEntry.setLyricUrl(object.getString("lyric_url"));
								}
								
								// 4.已播时长
								if (object.has("timeoffset")) {
									songEntry.setTimeOffset(object.getLong("timeoffset"));			
								}
								
								// 5.当前品种歌曲总时长
								if (object.has("timelength_128")) {
									// The 128 length also serves as the song duration.
									songEntry.setDuration(object.getLong("timelength_128"));			
									songEntry.setTimeLength128(object.getLong("timelength_128"));
								}
								
								// 6.timelength_192
								if (object.has("timelength_192")) {
									songEntry.setTimeLength192(object.getLong("timelength_192"));
								}
							
								// 7.timelength_320
								if (object.has("timelength_320")) {
									songEntry.setTimeLength320(object.getLong("timelength_320"));
								}
								
								// 8.timelength_ape
								if (object.has("timelength_ape")) {
									songEntry.setTimeLengthApe(object.getLong("timelength_ape"));
								}
								
								// 9.timelength_flac
								if (object.has("timelength_flac")) {
									songEntry.setTimeLengthFlac(object.getLong("timelength_flac"));
								}
								
								// 10.filesize_128
								if (object.has("filesize_128")) {
									songEntry.setFileSize128(object.getLong("filesize_128"));
								}
								
								// 11.filesize_192
								if (object.has("filesize_192")) {
									songEntry.setFileSize192(object.getLong("filesize_192"));
								}
								
								// 12.filesize_320
								if (object.has("filesize_320")) {
									songEntry.setFileSize320(object.getLong("filesize_320"));
								}
								
								// 13.filesize_ape
								if (object.has("filesize_ape")) {
									songEntry.setFileSizeApe(object.getLong("filesize_ape"));
								}
								
								// 14.filesize_flac
								if (object.has("filesize_flac")) {
									songEntry.setFileSizeFlac(object.getLong("filesize_flac"));
								}
								
								// 15.hash_128
								if (object.has("hash_128")) {
									// In the same way, the 128 hash also serves as the general
									// hash.
									songEntry.setHash(object.getString("hash_128"));			
									songEntry.setHash128(object.getString("hash_128"));
								}
								
								// 16.hash_192
								if (object.has("hash_192")) {
									songEntry.setHash192(object.getString("hash_192"));
								}
							
								// 17.hash_320
								if (object.has("hash_320")) {
									songEntry.setHash320(object.getString("hash_320"));
								}
								
								// 18.hash_ape
								if (object.has("hash_ape")) {
									songEntry.setHashApe(object.getString("hash_ape"));
								}
								
								// 19.hash_flac
								if (object.has("hash_flac")) {
									songEntry.setHashFlac(object.getString("hash_flac"));
								}
								
								radioEntry.setSongEntry(songEntry);
								// songLoaded is set true only on this path.
								radioEntry.setSongLoaded(true);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any parse error replaces a partly built entry with an empty one that is marked
				// not loaded, so no half-filled song reaches getRadioEntry.
				radioEntry = new RadioEntry();
				radioEntry.setSongLoaded(false);
			}
		}
		
		/**
		 * Returns null only after a reply with flag 0; in every other case it returns an entry,
		 * which may have no song.
		 */
		public RadioEntry getRadioEntry() {
			return radioEntry;
		}
	}
}
