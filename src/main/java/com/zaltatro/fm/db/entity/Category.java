/*
 * Holds one category row and implements Parcelable so it can travel in a Bundle. writeToParcel and
 * the Parcel constructor must handle id, name, order and type in the same sequence, or the fields
 * come back shifted.
 */
package com.zaltatro.fm.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电台分类（省份、国家台、网络台），对应资源库 resource.db 的 category 表
 */
public class Category implements Parcelable {
	private int id;
	private String name;
	private int order;
	private int type;

	public Category() {
	}

	protected Category(Parcel in) {
		id = in.readInt();
		name = in.readString();
		order = in.readInt();
		type = in.readInt();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(order);
		dest.writeInt(type);
	}

	/**
	 * Android rebuilds instances through this CREATOR, which delegates to the Parcel constructor.
	 */
	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
