/*
 * Wraps the row-by-piece array and returns that same array, not a copy, from getWords.
 */
package com.zaltatro.framework.lyric;

/**
 * 歌词内容：按时间排序的各行，每行一组词片段
 */
public class LyricInfo {

	private final String[][] words;

	public LyricInfo(String[][] words) {
		this.words = words;
	}

	/** 行 × 词片段，同一行的片段首尾相接即为该行文字 */
	public String[][] getWords() {
		return words;
	}
}
