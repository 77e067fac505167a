/*
 * Keeps a radio entry's collected state in the shared RadioDbHelper store and announces each
 * change with a broadcast. One lazily built instance wraps the application context. saveCollect
 * writes or removes the row, then sends KG_ACTION_COLLECT_DATA carrying the new state and the
 * caller's page tag.
 */
package com.zaltatro.fm.mycenter;

import android.content.Context;
import android.content.Intent;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.dao.RadioDbHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CollectManager {
	private static volatile CollectManager instance;
	private Context context;
	private boolean started = false;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private CollectManager(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked locking: the volatile read lets later calls skip the lock, and the second
	 * null check stops two threads that both saw null from each building an instance.
	 */
	public static CollectManager getInstance() {
		if (instance == null) {
			synchronized (CollectManager.class) {
				if (instance == null) {
					Context applicationContext = KGCommonApplication.getContext().getApplicationContext();
					instance = new CollectManager(applicationContext);
				}
			}
		}
		return instance;
	}

	/**
	 * 根据key获取是否收藏
	 * */
	public boolean isCollected(long key) {
		// With no database helper, every key counts as not collected.
		if (RadioDbHelper.getInstance() != null) {
			return RadioDbHelper.getInstance().isCollected(key);
		}
		return false;
	}

	/**
	 * 收藏
	 * */
	public void saveCollect(final RadioEntry radioEntry, boolean collect, int pageTag) {
		if (collect) {
			radioEntry.setType(RadioDbHelper.TYPE_COLLECT);
			// Deleting by key first means collecting an entry that is already stored replaces its
			// row with one carrying a fresh time.
			RadioDbHelper.getInstance().deleteByKey(radioEntry.getRadioKey());
			radioEntry.setTime(System.currentTimeMillis());
			RadioDbHelper.getInstance().insert(radioEntry);
			sendCollectBroadcast(collect, pageTag);
		} else {
			RadioDbHelper.getInstance().deleteByKey(radioEntry.getRadioKey());
			sendCollectBroadcast(collect, pageTag);
		}
	}

	private void sendCollectBroadcast(boolean collect, int pageTag) {
		Intent intent = new Intent("KG_ACTION_COLLECT_DATA");
		intent.putExtra("collect", collect);
		intent.putExtra("KG_COLLECT_FROM_WHERE_PAGE", pageTag);
		context.sendBroadcast(intent);
	}

	public void release() {
		if (executor != null) {
			executor.shutdown();
		}
		started = false;
	}

}
