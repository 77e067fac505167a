package com.zaltatro.fm.prefs;

/**
 * BaseApplication 内存键值表的键
 */
public class PrefKeys {

	/** 播放页：歌曲面板是否还未在本页弹出过（Boolean） */
	public static final String SHOW_SONG_PANEL = "show_song_panel";
}
