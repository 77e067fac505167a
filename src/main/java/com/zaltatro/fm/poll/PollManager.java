package com.zaltatro.fm.poll;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.entry.PollData;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton driven by PollService's threads through PollCallback.
 */
public class PollManager implements PollService.PollCallback{
	//key->RadioKey, value->PollData
	private volatile Map<Long, PollData> pollDataMap = null;
	/**
	 * Keys sent with the program-list request. When a program fetch starts and a key is playing,
	 * the list is cut down to that key.
	 */
	private ArrayList<Long> radioKeys = null;
	private PollApi apiClient = null;
	private RadioPlaylistManager playManager = RadioPlaylistManager.getInstance();
	private Context context = null;
	/**
	 * 节目信息轮询计数器
	 */
	private int pollCounter = 0; 
	/**
	 * 歌曲信息显示刷新计数器
	 */
	private int refreshCounter = 0;
	
	/**
	 * Per channel: true means keep asking for song info. False means the server's flag 0 said the
	 * channel has no song info, so that channel is never asked again.
	 */
	private Map<Long, Boolean> songInfoAvailable = new HashMap<Long, Boolean>();
	
	private static class InstanceHolder{
		/**
		 * The holder class creates the instance on the first getInstance call. JVM class
		 * initialisation makes this happen only once.
		 */
		private final static PollManager instance = new PollManager();
	}
	
	public static PollManager getInstance() {
		return InstanceHolder.instance;
	}
	
	private PollManager() {
		context = KGCommonApplication.getContext();
		pollDataMap = new HashMap<Long, PollData>();
		radioKeys = new ArrayList<Long>();
		apiClient = new PollApi(context);
	}

	/**
	 * 通过ChannelKey查找当前直播的节目名称
	 * @param channelKey
	 * @return
	 */
	public String getPollText(long channelKey) {
		String channelLive = null;
		// Returns null for an unknown key and before the first program fetch.
		PollData pollData = pollDataMap.get(channelKey);
		if(pollData != null) {
			channelLive = pollData.getProgramName();
		}
		
		return channelLive;
	}
	
	/**
	 * 获取当前播放电台的直播节目名称
	 * @return
	 */
	public String getCurrentPollText() {
		RadioEntry radioEntry = playManager.getCurrentRadio();
		String channelLive = null;
		if(radioEntry != null) {
			channelLive = getPollText(radioEntry.getRadioKey());
		}

		return channelLive;
	}

	/***
	 * 通过当前播放的电台/节目，获取其分享歌曲文本
	 * @return
	 */
	public String getCurrentSongTitle() {
		String songTitle = null;
		RadioEntry radioEntry = playManager.getCurrentRadio();
		if (radioEntry != null) {
			SongEntry se = radioEntry.getSongEntry();
			
			// Builds "name - singer", or just "name" when the singer is empty. Returns null when
			// there is no song name.
			if (se != null && !StringUtil.isEmpty(se.getSongName())) {
				StringBuffer sb = new StringBuffer();
				sb.append(se.getSongName()); // 歌名
				if (!TextUtils.isEmpty(se.getSinger())) {
					sb.append(" - ").append(se.getSinger()); // 歌手名
				}
				songTitle = sb.toString();
			}
			
		}
		
		return songTitle;
	}

	
	public void addRadioKey(long radioKey) {
		radioKeys.add(radioKey); 
	}

	public void resetRadioKeys(long radioKey) {
		radioKeys.clear();
		addRadioKey(radioKey);
	}
	
	public void startPoll() {
		// A zero counter makes the first poll fetch the program list.
		pollCounter = 0;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				poll();
			}
		}).start();
		
	}
	
	@Override
	public synchronized void poll() {
		// 1.拉取节目数据
		// 2.拉取歌曲数据
		// 3.更新播放管理列表
		// 4.广播新的轮询数据
		try {
			// Nothing is fetched until at least one key has been added.
			if (radioKeys.size() > 0) {
				// ------------ 1.拉取直播节目数据 ------------//
				// 计数器为0时拉取，每4次轮询拉取一次
				if (pollCounter++ == 0) {
					// 使用当前播放的电台重置轮询列表
					long currentRadioKey = PlaybackServiceProxy.getCurrentChannelId();
					// A playing key of 0 or less leaves the current key list as it is.
					if(currentRadioKey > 0) {
						resetRadioKeys(currentRadioKey);
					}
					
					// The map is replaced only after the fetch returns channels, so a thrown request
					// or a reply with no channels keeps the previous data. The new map is filled
					// before it replaces the old one, so getPollText never reads a half-filled map.
					// The counter pattern fetches on calls 1, 5, 9…: 0 fetches, 1 to 3 skip, and 4
					// resets.
					PollApi.ChannelListResponse channelListResponse = apiClient.fetchProgramList(radioKeys);
					ArrayList<RadioEntry> channels = channelListResponse.getChannels();
					Map<Long, PollData> polledMap = pollDataMap;
					if (channels == null) {
						channels = new ArrayList<RadioEntry>();
					} else {
						polledMap = new HashMap<Long, PollData>();
					}
					for(RadioEntry radioEntry : channels){
						PollData pollData = new PollData();
						pollData.setRadioKey(radioEntry.getRadioKey()); // 电台KEY
						pollData.setProgramKey(radioEntry.getProgramKey()); // 节目KEY
						if(radioEntry.getListenerCount() < 0) {
							// 收听人数小于0时修正为1
							radioEntry.setListenerCount(1);
						}
						// Negative counts were set to 1 above and zero shows as 1, so the stored
						// count is at least 1.
						pollData.setListenerCount(radioEntry.getListenerCount()==0?1:radioEntry.getListenerCount()); // 收听人数
						pollData.setProgramName(radioEntry.getProgramName().equals("") ? "直播节目" : radioEntry.getProgramName()); // 节目名
						pollData.setImageUrl(radioEntry.getImageUrl()); // 封面图片
						pollData.setAnchor(radioEntry.getCompere()); // 主播
						pollData.setDonationCount(radioEntry.getDonationCount());
						polledMap.put(radioEntry.getRadioKey(), pollData);
					}
					pollDataMap = polledMap;
				} else if(pollCounter >= 4) {
					pollCounter = 0; // 重置轮寻计数器
				}
				
				// ------------ 2.拉取歌曲数据 ------------//
				if (pollDataMap.size() > 0) {
					// Song info is fetched only for the current channel, and only if it came back
					// in the last program list.
					PollData pd = pollDataMap.get(playManager.getCurrentRadioId());
					
					if (pd != null) {
						long channelKey = playManager.getCurrentRadioId();
						if (!songInfoAvailable.containsKey(channelKey)) {
							songInfoAvailable.put(channelKey, true);
						}
						
						RadioEntry radioEntry = null;
						if (songInfoAvailable.get(channelKey)) {
							// A response flag of 0 gives a null entry and stops requests for this
							// channel. A failed request or a parse failure gives an empty entry, so
							// requests go on.
							PollApi.SongInfoResponse songInfoResponse = apiClient.fetchSongInfo(channelKey);
							radioEntry = songInfoResponse.getRadioEntry();
							
							if (null == radioEntry) {
								songInfoAvailable.put(channelKey, false); // 未获取到歌曲信息，此后不再请求该电台
							}
						}
						
						SongEntry se = null;
						if (radioEntry != null) {
							se = radioEntry.getSongEntry();
						}
							
						// 3.更新播放管理列表（电台、节目、歌曲信息）
						playManager.updateCurrentProgramWithSong(pd.getRadioKey(), pd.getProgramKey(), pd.getProgramName(), pd.getAnchor(), pd.getListenerCount(), se);
						
						// 4.广播新的轮询数据
						Intent intent = new Intent("com.zaltatro.fm.poll.newdatas");
						// Sends the updated current radio entry, not pd.
						intent.putExtra("pollData", playManager.getCurrentRadio());
						context.sendBroadcast(intent);
					}
				} 
			}
		} catch (Exception e) {
			// Any failure is only printed; the next alarm tick polls again.
			e.printStackTrace();
		}
	}

	@Override
	public void refreshSongInfo() {
		if(context != null) {
			// 每两次调用刷新一次
			if(refreshCounter++ == 0) {
				context.sendBroadcast(new Intent("com.zaltatro.fm.msg.refresh.song.info"));
			} else if (refreshCounter >= 2) {
				// Broadcasts on calls 1, 3, 5…, so every other call.
				refreshCounter = 0;
			}
		}
	}
}
