/*
 * Result holder for the channel loaders: the parsed entries as a list and keyed by channel key,
 * plus the network info of the request.
 */
package com.zaltatro.fm.radio;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.NetworkInfo;
import com.zaltatro.fm.common.BaseResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelResponse extends BaseResponse {
	
	private HashMap<Long, RadioEntry> channelMap;
	
	/**
	 * Starts empty, so a failed load still gives getChannels a list to iterate.
	 */
	private ArrayList<RadioEntry> channels = new ArrayList<RadioEntry>();
	
	/** 本次请求的网络信息 */
	public NetworkInfo networkInfo;

	public ArrayList<RadioEntry> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<RadioEntry> allChannels) {
		this.channels = allChannels;
	}

	public void setChannelMap(HashMap<Long, RadioEntry> channelHashMap) {
		this.channelMap = channelHashMap;
		
	}

}
