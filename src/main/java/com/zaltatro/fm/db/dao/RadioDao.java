/*
 * Reads radio stations from the read-only resource database, restoring that database from the
 * resource archive first if its file is missing. Both public queries build a WHERE clause and pass
 * it to queryRadios. queryRadios opens the database, maps each row into a RadioEntry ordered by
 * channel_key, and closes everything before it returns. Each call opens and closes its own
 * connection, so the singleton holds no state.
 */
package com.zaltatro.fm.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.resource.DbFileManager;
import com.zaltatro.fm.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 资源库 resource.db 的 radio 表（只读），表结构：
 * radio(channel_key INTEGER PRIMARY KEY, channel_name TEXT, hz TEXT, image_url TEXT, category_id INTEGER)
 */
public class RadioDao {
	private static volatile RadioDao instance;

	private RadioDao() {
	}

	public static RadioDao getInstance() {
		if (instance == null) {
			synchronized (RadioDao.class) {
				if (instance == null) {
					instance = new RadioDao();
				}
			}
		}
		return instance;
	}

	/**
	 * 只读打开资源库；文件不存在时先从 source.zip 还原
	 */
	static SQLiteDatabase openResourceDb() {
		Context context = KGCommonApplication.getContext();
		String path = DeviceUtils.getResourceDbPath(context);
		// If unzipping does not produce the file, openDatabase below throws an SQLiteException.
		if (!new File(path).exists()) {
			new DbFileManager(context).unzip();
		}
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * 某分类下的全部电台
	 */
	public ArrayList<RadioEntry> queryRadioList(int categoryId) {
		return queryRadios("category_id = ?", new String[] { String.valueOf(categoryId) });
	}

	/**
	 * 按名称模糊搜索电台
	 *
	 * @param categoryId 分类 id，-1 表示全部分类
	 */
	public ArrayList<RadioEntry> searchRadios(String text, int categoryId) {
		// Example: text "news" with categoryId 5 gives the pattern %news% and args ["%news%",
		// "5"]. A null text becomes %%, which matches every non-null name. A % or _ typed by the
		// user is not escaped, so it acts as a wildcard.
		String like = "%" + (text == null ? "" : text) + "%";
		if (categoryId == -1) {
			return queryRadios("channel_name LIKE ?", new String[] { like });
		}
		return queryRadios("channel_name LIKE ? AND category_id = ?",
				new String[] { like, String.valueOf(categoryId) });
	}

	private ArrayList<RadioEntry> queryRadios(String where, String[] args) {
		ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
		SQLiteDatabase db = openResourceDb();
		try {
			// Column indexes 0 to 3 below follow this projection order. category_id is not read,
			// so the returned entries carry no category. When nothing matches, the result is an
			// empty list, never null.
			Cursor cursor = db.query("radio", new String[] { "channel_key", "channel_name", "hz", "image_url" },
					where, args, null, null, "channel_key asc");
			try {
				while (cursor.moveToNext()) {
					RadioEntry entry = new RadioEntry();
					entry.setRadioKey(cursor.getLong(0));
					entry.setChannelName(cursor.getString(1));
					entry.setFrequency(cursor.getString(2));
					entry.setImageUrl(cursor.getString(3));
					list.add(entry);
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return list;
	}
}
