/*
 * Plain holder for the song a radio is playing: name, singer, lyric URL, channel key and timing,
 * plus length, size and hash fields for each of the variants suffixed 128, 192, 320, Ape and Flac.
 * It is not Parcelable, so it does not travel with a RadioEntry through a parcel.
 */
package com.zaltatro.common.module.fm.model;

/**
 * 电台正在播放的歌曲
 */
public class SongEntry {

	private String songName;
	private String singer;
	private String lyricUrl;
	private long channelKey;
	/**
	 * timeOffset and duration have setters but no getters.
	 */
	private long timeOffset;
	private long duration;
	/**
	 * The same five suffixes repeat across length, size and hash; each field is set on its own,
	 * and nothing checks that the groups agree.
	 */
	private long timeLength128;
	private long timeLength192;
	private long timeLength320;
	private long timeLengthApe;
	private long timeLengthFlac;
	private long fileSize128;
	private long fileSize192;
	private long fileSize320;
	private long fileSizeApe;
	private long fileSizeFlac;
	/**
	 * hash stands apart from the five suffixed hashes and is the only hash with a getter.
	 */
	private String hash;
	private String hash128;
	private String hash192;
	private String hash320;
	private String hashApe;
	private String hashFlac;

	public String getSongName() { return songName; }
	public void setSongName(String songName) { this.songName = songName; }
	public String getSinger() { return singer; }
	public void setSinger(String singer) { this.singer = singer; }
	public String getLyricUrl() { return lyricUrl; }
	public void setLyricUrl(String lyricUrl) { this.lyricUrl = lyricUrl; }
	public long getChannelKey() { return channelKey; }
	public void setChannelKey(long channelKey) { this.channelKey = channelKey; }
	public void setTimeOffset(long timeOffset) { this.timeOffset = timeOffset; }
	public void setDuration(long duration) { this.duration = duration; }
	public void setTimeLength128(long v) { timeLength128 = v; }
	public void setTimeLength192(long v) { timeLength192 = v; }
	public void setTimeLength320(long v) { timeLength320 = v; }
	public void setTimeLengthApe(long v) { timeLengthApe = v; }
	public void setTimeLengthFlac(long v) { timeLengthFlac = v; }
	public void setFileSize128(long v) { fileSize128 = v; }
	public void setFileSize192(long v) { fileSize192 = v; }
	public void setFileSize320(long v) { fileSize320 = v; }
	public void setFileSizeApe(long v) { fileSizeApe = v; }
	public void setFileSizeFlac(long v) { fileSizeFlac = v; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public void setHash128(String v) { hash128 = v; }
	public void setHash192(String v) { hash192 = v; }
	public void setHash320(String v) { hash320 = v; }
	public void setHashApe(String v) { hashApe = v; }
	public void setHashFlac(String v) { hashFlac = v; }
}
