/*
 * Owns the app's writable fm.db and its radio table, where each row is a station marked as
 * collected (TYPE_COLLECT) or recently heard (TYPE_RECENT), with an add time. One helper instance
 * is shared across the process, and every public method is synchronized on it, so reads and writes
 * from different threads run one at a time. toValues and readEntry handle only the columns that
 * radio and playlist share, so they serve both tables. insert and query add or read the radio-only
 * type and add_time columns themselves.
 */
package com.zaltatro.fm.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用数据库 fm.db：radio 表存收藏（type 1）和最近收听（type 2）的电台，playlist 表存播放列表（见 PlaylistDao）
 */
public class RadioDbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "fm.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_RADIO = "radio";
	public static final String TABLE_PLAYLIST = "playlist";

	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FREQUENCY = "frequency";
	public static final String COLUMN_IMAGE_URL = "image_url";
	public static final String COLUMN_PROGRAM_NAME = "program_name";
	public static final String COLUMN_LISTENER_COUNT = "listener_count";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ADD_TIME = "add_time";

	public static final int TYPE_COLLECT = 1;
	public static final int TYPE_RECENT = 2;

	private static volatile RadioDbHelper instance;

	private RadioDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static RadioDbHelper getInstance() {
		if (instance == null) {
			synchronized (RadioDbHelper.class) {
				if (instance == null) {
					// The application context is stored so that the long-lived singleton does not
					// hold on to an activity.
					instance = new RadioDbHelper(KGCommonApplication.getContext().getApplicationContext());
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rows get an autoincrement _id. key is the station's channel key and is not unique, so
		// one station can have several rows of different types.
		db.execSQL("CREATE TABLE " + TABLE_RADIO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_KEY + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_FREQUENCY + " TEXT, "
				+ COLUMN_IMAGE_URL + " TEXT, " + COLUMN_PROGRAM_NAME + " TEXT, "
				+ COLUMN_LISTENER_COUNT + " INTEGER, " + COLUMN_TYPE + " INTEGER, "
				+ COLUMN_ADD_TIME + " INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_KEY + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_FREQUENCY + " TEXT, "
				+ COLUMN_IMAGE_URL + " TEXT, " + COLUMN_PROGRAM_NAME + " TEXT, "
				+ COLUMN_LISTENER_COUNT + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询 radio 表，结果不为 null
	 */
	public synchronized List<RadioEntry> query(String where, String[] args, String orderBy) {
		ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
		// A null projection selects all columns, and readEntry looks columns up by name, so the
		// table's column order does not matter. An empty result gives an empty list.
		Cursor cursor = getReadableDatabase().query(TABLE_RADIO, null, where, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				RadioEntry entry = readEntry(cursor);
				entry.setType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
				entry.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ADD_TIME)));
				list.add(entry);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized boolean isCollected(long key) {
		Cursor cursor = getReadableDatabase().query(TABLE_RADIO, new String[] { "_id" },
				COLUMN_KEY + " = ? AND " + COLUMN_TYPE + " = ?",
				new String[] { String.valueOf(key), String.valueOf(TYPE_COLLECT) }, null, null, null);
		try {
			// True when at least one collect row exists for the key; recent rows are ignored.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 删除该电台的收藏记录（最近收听记录保留）
	 */
	public synchronized int deleteByKey(long key) {
		return getWritableDatabase().delete(TABLE_RADIO, COLUMN_KEY + " = ? AND " + COLUMN_TYPE + " = ?",
				new String[] { String.valueOf(key), String.valueOf(TYPE_COLLECT) });
	}

	/**
	 * 按 entry 的 type 与 time 写入一行；最近收听中同一电台只保留最新的一行
	 *
	 * @return 新行的 id，失败为 -1
	 */
	public synchronized long insert(RadioEntry entry) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting the older recent row first keeps at most one recent row per station; the
		// re-inserted row gets a newer _id and the entry's time. Collect rows are not
		// deduplicated: inserting the same collected station twice leaves two rows, and
		// deleteByKey then removes both.
		if (entry.getType() == TYPE_RECENT) {
			db.delete(TABLE_RADIO, COLUMN_KEY + " = ? AND " + COLUMN_TYPE + " = ?",
					new String[] { String.valueOf(entry.getRadioKey()), String.valueOf(TYPE_RECENT) });
		}
		ContentValues values = toValues(entry);
		values.put(COLUMN_TYPE, entry.getType());
		values.put(COLUMN_ADD_TIME, entry.getTime());
		// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
		return db.insert(TABLE_RADIO, null, values);
	}

	public synchronized int delete(String where, String[] args) {
		// Unlike deleteByKey, the caller's clause is applied as given, with no filter on type.
		// Returns the number of rows removed.
		return getWritableDatabase().delete(TABLE_RADIO, where, args);
	}

	static ContentValues toValues(RadioEntry entry) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, entry.getRadioKey());
		values.put(COLUMN_NAME, entry.getChannelName());
		values.put(COLUMN_FREQUENCY, entry.getFrequency());
		values.put(COLUMN_IMAGE_URL, entry.getImageUrl());
		values.put(COLUMN_PROGRAM_NAME, entry.getProgramName());
		values.put(COLUMN_LISTENER_COUNT, entry.getListenerCount());
		return values;
	}

	static RadioEntry readEntry(Cursor cursor) {
		RadioEntry entry = new RadioEntry();
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
		// the cursor must include all six shared columns.
		entry.setRadioKey(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_KEY)));
		entry.setChannelName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
		entry.setFrequency(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FREQUENCY)));
		entry.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)));
		entry.setProgramName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROGRAM_NAME)));
		entry.setListenerCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LISTENER_COUNT)));
		return entry;
	}
}
