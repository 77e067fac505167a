/*
 * Lazy singleton that reads the category table. Each query opens the database through
 * RadioDao.openResourceDb, maps rows to Category objects in sort_order, then closes the cursor and
 * the database. No connection is held between calls.
 */
package com.zaltatro.fm.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.fm.db.entity.Category;

import java.util.ArrayList;

/**
 * 资源库 resource.db 的 category 表（只读），表结构：
 * category(id INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER)
 */
public class CategoryDao {
	/**
	 * volatile lets double-checked locking publish a fully built instance to other threads.
	 */
	private static volatile CategoryDao instance;

	private CategoryDao() {
	}

	public static CategoryDao getInstance() {
		if (instance == null) {
			synchronized (CategoryDao.class) {
				if (instance == null) {
					instance = new CategoryDao();
				}
			}
		}
		return instance;
	}

	/**
	 * 全部分类，按 sort_order 排序；资源库不可读时抛出运行时异常
	 */
	public ArrayList<Category> queryAll() {
		return queryCategories(null, null);
	}

	/**
	 * 按省份名称查分类，没有时返回 null
	 */
	public Category getCategoryByProvince(String name) {
		ArrayList<Category> list = queryCategories("name = ?", new String[] { name });
		// If several rows share the name, only the first in sort order is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<Category> queryCategories(String where, String[] args) {
		ArrayList<Category> list = new ArrayList<Category>();
		SQLiteDatabase db = RadioDao.openResourceDb();
		try {
			// The column order here sets the indexes 0 to 2 that are read below.
			Cursor cursor = db.query("category", new String[] { "id", "name", "sort_order" },
					where, args, null, null, "sort_order asc");
			try {
				while (cursor.moveToNext()) {
					Category category = new Category();
					category.setId(cursor.getInt(0));
					category.setName(cursor.getString(1));
					category.setOrder(cursor.getInt(2));
					list.add(category);
				}
			} finally {
				cursor.close();
			}
		} finally {
			// The database is closed on every path, including when the query or reading the rows
			// throws.
			db.close();
		}
		return list;
	}
}
