/*
 * Holds the one radio playlist shared with the playback service, saves it to the playlist table
 * and sets each entry's stream url. The held list is wrapped, with a copy of the last entry in
 * front and a copy of the first at the back, so the service's queue position is the plain index
 * plus one. playFromList builds the wrapped list, stores it via setPlaylist and hands the resolved
 * array to the service.
 */
package com.zaltatro.fm.play.helper;

import android.content.Context;

import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.db.dao.PlaylistDao;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.PlayDataPrefs;
import com.zaltatro.fm.prefs.UrlPrefs;

import java.util.ArrayList;

public class RadioPlaylistManager {

	/**
	 * The wrapped playlist. It is null until loaded or set, and once created it is refilled in
	 * place rather than replaced.
	 */
	private ArrayList<RadioEntry> radioEntries = null;
	
	/**
	 * Volatile so threads polling isDataReady see the flag that playFromList clears before
	 * rebuilding and sets once the service has the new data source.
	 */
	private volatile boolean dataReady = false;
	
	private static class InstanceHolder {
		private final static RadioPlaylistManager INSTANCE = new RadioPlaylistManager();
	}
	
	private RadioPlaylistManager() {
	}
	
	public static RadioPlaylistManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Cached rows are played at the saved backup index, and playFromList ignores an index outside
	 * the list. Without a cache, the first entry of what queryRadioList(1) returns is played, but
	 * only when getPlaylist also finds nothing.
	 */
	public synchronized void loadPlaylist() {
		// 加载缓存的电台数据
		ArrayList<RadioEntry> cachedRadioEntries = (ArrayList<RadioEntry>)PlaylistDao.getInstance().queryAll();
		if(null != cachedRadioEntries) {
			this.playFromList(cachedRadioEntries, PlayDataPrefs.getInstance().getBackupLastPlayIndex());
		} else {// 若无缓存，默认播放第一个电台
			ArrayList<RadioEntry> firstChannelEntries = 
					RadioDao.getInstance().queryRadioList(1);
			if(null == getPlaylist()) {
				this.playFromList(firstChannelEntries, 0);
			}
		}
	}
	
	public ArrayList<RadioEntry> getPlaylist() {
		if(null == radioEntries) {
			getResolvedPlaylist(); // 从数据库加载并首尾回环，与服务中的位置一致
		}
		return radioEntries;
	}
	
	/**
	 * Lists are compared by reference, so passing the list already held does nothing. Otherwise
	 * the held list is cleared and refilled, so the caller's list itself is not kept.
	 */
	public synchronized void setPlaylist(ArrayList<RadioEntry> entries) {
		if(radioEntries != entries) {
			if(null == radioEntries) {
				radioEntries = new ArrayList<RadioEntry>();
			}
			radioEntries.clear();
			radioEntries.addAll(entries);
			
			// save the new playlist to the database
			if(null != entries) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the calling thread. The table is cleared and refilled from
						// radioEntries as it stands when the thread runs, under the lock that
						// setPlaylist takes, so a later switch neither changes the list while it
						// is read nor mixes its rows with these.
						synchronized (RadioPlaylistManager.this) {
							PlaylistDao.getInstance().delete(null, null);
							// Drops the wrap-around copies at both ends, so the table holds the
							// plain list: [C, A, B, C, A] is saved as [A, B, C].
							ArrayList<RadioEntry> list = new ArrayList<RadioEntry>(
									radioEntries.subList(1, radioEntries.size() - 1));
							PlaylistDao.getInstance().insert(list);
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Index into the wrapped list, as the service received it from playFromList.
	 */
	public synchronized int getCurrentIndex() {
		return PlaybackServiceProxy.getQueuePosition();
	}

	/**
	 * 仅操作playlist中的私有副本
	 */
	public synchronized void updateCurrentProgram(long channelId, long programId, 
			String programName, String anchor, int listenCount) {
		if(this.getCurrentIndex() != -1 && this.getCurrentRadio() != null) {
			if(channelId == this.getCurrentRadio().getRadioKey()) {
				this.getCurrentRadio().setProgramKey(programId);
				this.getCurrentRadio().setProgramName(programName);
				this.getCurrentRadio().setCompere(anchor);
				this.getCurrentRadio().setListenerCount(listenCount);
			}
		}
	}
	
	public synchronized void updateCurrentProgramWithSong(long channelId, long programId, 
			String programName, String anchor, int listenCount, SongEntry song) {
		this.updateCurrentProgram(channelId, programId, programName, anchor, listenCount);
		if(this.getCurrentIndex() != -1 && this.getCurrentRadio() != null) {
			if(channelId == this.getCurrentRadio().getRadioKey()) {
				this.getCurrentRadio().setSongEntry(song);
			}
		}
	}
	
	public long getCurrentRadioId() {
		long radioId = -1;
		if(this.getCurrentIndex() != -1 && this.getCurrentRadio() != null) {
			radioId = this.getCurrentRadio().getRadioKey();
		}
		return radioId;
	}
	
	/**
	 * Returns null when the service position is -1 or outside the wrapped list. Otherwise it
	 * returns the entry object itself, so callers that set its fields change the playlist.
	 */
	public RadioEntry getCurrentRadio() {
		RadioEntry currentEntry = null;
		if(getPlaylist() != null &&
				getCurrentIndex() < getPlaylist().size() &&
				getCurrentIndex() >= 0) {
			currentEntry = getPlaylist().get(getCurrentIndex());
		}
		return currentEntry;
	}
	
	public RadioEntry getCurrentResolvedRadio() {
		RadioEntry currentRadio = getCurrentRadio();
		if(null == currentRadio) {
			return null;
		}
		
		return resolveStreamUrl(currentRadio);
	}
	
	/**
	 * 将无效的电台播放流地址超拼为合法地址
	 */
	public RadioEntry resolveStreamUrl(RadioEntry radio) {
		// Changes and returns the same object it is given. On wifi the url is the first DNS list
		// entry plus the radio key; on other networks it is the configured play url plus the key.
		// LOW and HIGH fix the suffix, and any other mode picks /48.m3u8 on wifi and /24.m3u8
		// elsewhere.
		RadioEntry resolved = null;
		if(radio == null) {
			resolved = null;
		} else {
			resolved = radio;
			if (NetworkUtil.getNetworkType(KGCommonApplication.getContext())
					.equals("wifi")) {
				
					resolved.setPlayUrl(UrlPrefs.getInstance().getDnsList()[0] + 
							radio.getRadioKey());
			} else {
				resolved.setPlayUrl(UrlPrefs.getInstance().getPlayUrl() + 
							radio.getRadioKey());
			}

			// 根据用户设定以及网络情况，指定流量模式
			String streamType = MessagePrefs.getInstance().getFlowStream();
			
			if (streamType.equals(com.zaltatro.fm.prefs.FlowStreamType.LOW)) {
				resolved.setStreamSuffix("/24.m3u8");
			} else if (streamType.equals(com.zaltatro.fm.prefs.FlowStreamType.HIGH)) {
				resolved.setStreamSuffix("/48.m3u8");
			} else {
				if (NetworkUtil.getNetworkType(KGCommonApplication.getContext())
						.equals("wifi")) {
					resolved.setStreamSuffix("/48.m3u8");
				} else {
					resolved.setStreamSuffix("/24.m3u8");
				}
			}
		}
		
		return resolved;
	}
	
	public RadioEntry[] getResolvedPlaylist() {
		RadioEntry[] resolvedEntries = null;
		
		if(radioEntries == null) {
			 radioEntries = (ArrayList<RadioEntry>)PlaylistDao.getInstance().queryAll();
			 if(null != radioEntries && radioEntries.size() > 0) {
				 // Adds the wrap-around copies: after add(0, last) the original first entry sits
				 // at index 1, so [A, B, C] becomes [C, A, B, C, A].
				 radioEntries.add(0, radioEntries.get(radioEntries.size() - 1));
				 radioEntries.add(radioEntries.get(1));
			 }
		}

		if(radioEntries == null || radioEntries.size() <= 0) {
			return null;
		}
		
		resolvedEntries = new RadioEntry[radioEntries.size()];
		for(int i = 0; i < resolvedEntries.length; i++) {
			resolvedEntries[i] = resolveStreamUrl(radioEntries.get(i));
		}
		
		return resolvedEntries;
	}
	
	public void playFromList(ArrayList<RadioEntry> entries, int index) {
		if(null == entries) {
			return;
		}
		
		if(index < 0 || index >= entries.size()) {
			return;
		}
		
		setDataReady(false);
		ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
		// Entries [A, B, C] with index 0 give [C, A, B, C, A] and service position 1, which is A.
		list.add(entries.get(entries.size() - 1));
		list.addAll(entries);
		list.add(entries.get(0));
		setPlaylist(list);
		PlaybackServiceProxy.setDataSource(RadioPlaylistManager.this.getInstance().getResolvedPlaylist(), (index+1));
		setDataReady(true);
	}
	
	public void togglePlay(Context context, ArrayList<RadioEntry> entries, int index) {
		
		// Playback stops when the same channel is playing or buffering, and entries.get(index)
		// runs only while playback is active. Otherwise the data source is set even when no user
		// is logged in, but play starts only after the login check passes.
		if((PlaybackServiceProxy.isPlaying() || PlaybackServiceProxy.isBuffering()) && 
				(entries.get(index).getRadioKey() == PlaybackServiceProxy.getCurrentChannelId())) {
			PlaybackServiceProxy.stop();
		} else {
			playFromList(entries, index);
			if (!LoginChecker.isLoggedIn()) {
				AppUtils.showLoginPrompt(context);
			} else {
				PlaybackServiceProxy.play();
			}
		}
	}
	
	public boolean isDataReady() {
		return dataReady;
	}
	
	private void setDataReady(boolean ready) {
		this.dataReady = ready;
	}
}
