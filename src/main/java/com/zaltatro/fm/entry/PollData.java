/*
 * Holds a radio station's key, listener count, program key and name, anchor, cover image URL and
 * donation count, and moves them between Android components through a Parcel. writeToParcel and
 * the CREATOR's readFromParcel share one field order (long, int, String, long, String, String,
 * int), and each must change together with the other. Equality depends on the radio key alone.
 */
package com.zaltatro.fm.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class PollData implements Parcelable {
	/**
	 * Starts at -1 until a caller sets it; equals() compares only this field.
	 */
	private long radioKey = -1; // 电台Key
	private int peopleNum = 0; // 电台在线人数
	private long programKey = 0;
	private String programName = "";
	private String anchor = "";
	private String imageUrl = ""; // 电台封面
	private int donationCount = 0;

	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so the argument must be a non-null PollData; two objects
		// with the same key are equal whatever their other fields hold.
		return radioKey == ((PollData) o).radioKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(radioKey);
		dest.writeInt(peopleNum);
		// Program name goes before program key here, and the reader follows the same order.
		dest.writeString(programName);
		dest.writeLong(programKey);
		dest.writeString(anchor);
		dest.writeString(imageUrl);
		dest.writeInt(donationCount);
	}

	/**
	 * Raw Creator type, so the overridden methods return Object and delegate to the typed helpers.
	 */
	public static final Parcelable.Creator<PollData> CREATOR = new Creator() {
		public PollData[] newPollDataArray(int size) {
			return new PollData[size];
		}

		@Override
		public Object[] newArray(int size) {
			return newPollDataArray(size);
		}

		public PollData readFromParcel(Parcel source) {
			PollData data = new PollData();
			data.radioKey = source.readLong();
			data.peopleNum = source.readInt();
			data.programName = source.readString();
			data.programKey = source.readLong();
			data.anchor = source.readString();
			data.imageUrl = source.readString();
			data.donationCount = source.readInt();
			return data;
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return readFromParcel(source);
		}
	};
	
	public long getRadioKey() {
		return radioKey;
	}

	public void setRadioKey(long radioKey) {
		this.radioKey = radioKey;
	}

	/**
	 * Exposes the peopleNum field under the listener-count name.
	 */
	public int getListenerCount() {
		return peopleNum;
	}

	public void setListenerCount(int listenerCount) {
		this.peopleNum = listenerCount;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public long getProgramKey() {
		return programKey;
	}

	public void setProgramKey(long programKey) {
		this.programKey = programKey;
	}
	
	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setDonationCount(int donationCount) {
		this.donationCount = donationCount;
	}
}
