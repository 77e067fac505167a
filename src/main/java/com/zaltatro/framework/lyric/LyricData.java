/*
 * Holds one public, mutable LyricInfo reference set by its constructor.
 */
package com.zaltatro.framework.lyric;

/**
 * 歌词解析结果
 */
public class LyricData {

	public LyricInfo lyricInfo;

	public LyricData(LyricInfo lyricInfo) {
		this.lyricInfo = lyricInfo;
	}
}
