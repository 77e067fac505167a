/*
 * Play-state callbacks the playback service sends to pages; each may throw RemoteException.
 */
package com.zaltatro.common.module.fm;

import android.os.RemoteException;

/**
 * 播放状态回调，由播放服务通知各页面
 */
public interface IFmPlayStateListener {

	void onBufferingStart() throws RemoteException;

	void onBufferingEnd() throws RemoteException;

	void onPlay() throws RemoteException;

	void onPause() throws RemoteException;

	void onCompletion() throws RemoteException;

	/**
	 * @param errorCode 0 未知, 2 无效电台, 3 无网络, 4 无法播放
	 */
	void onError(int errorCode) throws RemoteException;

	/**
	 * Empty abstract base that listeners extend anonymously; every callback must still be
	 * implemented.
	 */
	public static abstract class Stub implements IFmPlayStateListener {
	}
}
