/*
 * Mutable radio record passed between components as a Parcelable. One class also serves as header
 * and hint rows in lists, told apart by viewType. getStreamUrl joins playUrl and streamSuffix.
 * writeToParcel writes a fixed set of fields in a fixed order, and CREATOR reads them back in the
 * same order.
 */
package com.zaltatro.common.module.fm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个电台：频道、当前节目与歌曲；在“我的”列表中也作为行（含头部、提示行）
 */
public class RadioEntry implements Parcelable {

	private long radioKey;
	private String channelName;
	private String frequency;
	private String imageUrl;
	private long programKey;
	private String programName;
	private int listenerCount;
	private String compere;
	private int donationCount;
	private String songName;
	/**
	 * songEntry and songLoaded are not written to the parcel, so a copy rebuilt from a Parcel has
	 * them null and false.
	 */
	private SongEntry songEntry;
	private boolean songLoaded;
	private int type;
	private long time;
	private int viewType;
	/**
	 * There is no getter; playUrl is read only through getStreamUrl.
	 */
	private String playUrl;
	private String streamSuffix;

	public RadioEntry() {
	}

	public long getRadioKey() { return radioKey; }
	public void setRadioKey(long radioKey) { this.radioKey = radioKey; }
	public String getChannelName() { return channelName; }
	public void setChannelName(String channelName) { this.channelName = channelName; }
	public String getFrequency() { return frequency; }
	public void setFrequency(String frequency) { this.frequency = frequency; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public long getProgramKey() { return programKey; }
	public void setProgramKey(long programKey) { this.programKey = programKey; }
	public String getProgramName() { return programName; }
	public void setProgramName(String programName) { this.programName = programName; }
	public int getListenerCount() { return listenerCount; }
	public void setListenerCount(int listenerCount) { this.listenerCount = listenerCount; }
	public String getCompere() { return compere; }
	public void setCompere(String compere) { this.compere = compere; }
	/**
	 * donationCount has no setter; it is filled only from a Parcel.
	 */
	public int getDonationCount() { return donationCount; }
	public String getSongName() { return songName; }
	public void setSongName(String songName) { this.songName = songName; }
	public SongEntry getSongEntry() { return songEntry; }
	public void setSongEntry(SongEntry songEntry) { this.songEntry = songEntry; }
	public void setSongLoaded(boolean songLoaded) { this.songLoaded = songLoaded; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public int getViewType() { return viewType; }
	public void setViewType(int viewType) { this.viewType = viewType; }
	public void setPlayUrl(String playUrl) { this.playUrl = playUrl; }
	public void setStreamSuffix(String streamSuffix) { this.streamSuffix = streamSuffix; }

	/**
	 * 播放流地址：playUrl + streamSuffix
	 */
	public String getStreamUrl() {
		// A null playUrl gives null even when a suffix is set.
		if (playUrl == null) {
			return null;
		}
		// Example: playUrl "base" and suffix "-x" give "base-x"; a null suffix gives "base" alone.
		return streamSuffix == null ? playUrl : playUrl + streamSuffix;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel exactly; a new field must be written and read at
		// the same position in both, or every later field shifts.
		dest.writeLong(radioKey);
		dest.writeString(channelName);
		dest.writeString(frequency);
		dest.writeString(imageUrl);
		dest.writeLong(programKey);
		dest.writeString(programName);
		dest.writeInt(listenerCount);
		dest.writeString(compere);
		dest.writeInt(donationCount);
		dest.writeString(songName);
		dest.writeInt(type);
		dest.writeLong(time);
		dest.writeInt(viewType);
		dest.writeString(playUrl);
		dest.writeString(streamSuffix);
	}

	public static final Parcelable.Creator<RadioEntry> CREATOR = new Parcelable.Creator<RadioEntry>() {
		@Override
		public RadioEntry createFromParcel(Parcel in) {
			// Fields are set directly instead of through setters, so no setter side effects run
			// while reading a parcel.
			RadioEntry entry = new RadioEntry();
			entry.radioKey = in.readLong();
			entry.channelName = in.readString();
			entry.frequency = in.readString();
			entry.imageUrl = in.readString();
			entry.programKey = in.readLong();
			entry.programName = in.readString();
			entry.listenerCount = in.readInt();
			entry.compere = in.readString();
			entry.donationCount = in.readInt();
			entry.songName = in.readString();
			entry.type = in.readInt();
			entry.time = in.readLong();
			entry.viewType = in.readInt();
			entry.playUrl = in.readString();
			entry.streamSuffix = in.readString();
			return entry;
		}

		@Override
		public RadioEntry[] newArray(int size) {
			// Called by the framework when reading arrays of entries.
			return new RadioEntry[size];
		}
	};
}
