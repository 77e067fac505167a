/*
 * Calls the radio module offers its host: reporting, data loading, current radio and channel
 * queries, recent and favourite records, address setup and module start and exit.
 */
package com.zaltatro.common.module.fm;

import com.zaltatro.common.module.fm.model.RadioEntry;

/**
 * 收音机模块向宿主提供的调用
 */
public interface IFMModule {

	void reportKpi(int stype, long listenTimes, long validTimes, int playType, int collect);

	void reportRealTime(int type, int state, int buffer, int para);

	void reportPerformance(String url, float bufferTime, String event);

	void resetRequestRadioKey(long radioKey);

	void refreshData();

	String getCurSongInfo();

	String getCurProgramName();

	String[] getDNSList();

	String getBackUpChannelUrl();

	void initData();

	RadioEntry getCurPlayRadio();

	RadioEntry[] getChannelList();

	int getCurPlayIndex();

	/**
	 * Returns a long; what that number means is left to the implementation.
	 */
	long insertRecent(RadioEntry radio);

	boolean isCollect(long radioKey);

	void setCollect(RadioEntry radioEntry, boolean collect, int pageTag);

	void initAddress();

	void init();

	void exit();

	void putLastPlayIndex(int index);

	boolean UnzipResource();
}
