/*
 * Lazy singleton over RadioDbHelper's playlist table. Every operation synchronizes on the helper
 * instance, so reads, deletes and inserts from different threads run one at a time together with
 * any other code that locks the same helper.
 */
package com.zaltatro.fm.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.common.module.fm.model.RadioEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表缓存，存于应用数据库 fm.db 的 playlist 表，按写入顺序读出
 */
public class PlaylistDao {
	private static volatile PlaylistDao instance;

	private PlaylistDao() {
	}

	public static PlaylistDao getInstance() {
		if (instance == null) {
			synchronized (PlaylistDao.class) {
				if (instance == null) {
					instance = new PlaylistDao();
				}
			}
		}
		return instance;
	}

	/**
	 * @return 缓存的播放列表（ArrayList），没有缓存时为 null
	 */
	public List<RadioEntry> queryAll() {
		RadioDbHelper helper = RadioDbHelper.getInstance();
		synchronized (helper) {
			ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
			Cursor cursor = helper.getReadableDatabase().query(RadioDbHelper.TABLE_PLAYLIST, null,
					null, null, null, null, "_id asc");
			try {
				while (cursor.moveToNext()) {
					list.add(RadioDbHelper.readEntry(cursor));
				}
			} finally {
				cursor.close();
			}
			// An empty table is reported as null, not as an empty list.
			return list.isEmpty() ? null : list;
		}
	}

	public int delete(String where, String[] args) {
		RadioDbHelper helper = RadioDbHelper.getInstance();
		synchronized (helper) {
			// Returns the number of rows removed; a null where clause deletes every row.
			return helper.getWritableDatabase().delete(RadioDbHelper.TABLE_PLAYLIST, where, args);
		}
	}

	public void insert(ArrayList<RadioEntry> entries) {
		RadioDbHelper helper = RadioDbHelper.getInstance();
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// A single transaction commits the whole batch at once instead of once per row. An
			// exception before setTransactionSuccessful rolls back every row in the batch.
			db.beginTransaction();
			try {
				for (RadioEntry entry : entries) {
					db.insert(RadioDbHelper.TABLE_PLAYLIST, null, RadioDbHelper.toValues(entry));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
