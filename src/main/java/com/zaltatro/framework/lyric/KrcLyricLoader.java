/*
 * A single method that ignores its path argument and always returns null.
 */
package com.zaltatro.framework.lyric;

/**
 * KRC 歌词加载器。KRC 是歌词制作方的私有加密格式，这里没有它的解码器，
 * 因此不加载任何内容，总是返回 null（调用方按“暂无歌词”处理并删除该文件）。
 * 服务端提供的歌词为 LRC，由 LrcLyricLoader 解析。
 */
public class KrcLyricLoader {

	public LyricData load(String path) {
		return null;
	}
}
