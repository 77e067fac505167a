/*
 * Reads the file as one UTF-8 string, drops a leading byte-order mark, and scans each line for
 * time tags that must follow one another from its first character. Each tag adds a row carrying
 * the same text. Rows are then sorted by time, and each text is cut into pieces that become the
 * LyricInfo inside the returned LyricData.
 */
package com.zaltatro.framework.lyric;

import com.zaltatro.common.utils.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC 歌词加载器：读取 UTF-8 文本，如 "[00:05.20]second line"。
 * 一行可带多个时间标签；[ti:] [ar:] 等信息标签和无文字的行被跳过。
 * 各行按时间排序，每行拆成词片段（空白留在前一个词后面）。
 */
public class LrcLyricLoader {

	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	/**
	 * @return 解析结果；文件读不了或没有任何歌词行时为 null
	 */
	public LyricData load(String path) {
		String text;
		try {
			text = readText(path);
		} catch (IOException e) {
			return null;
		}
		List<Row> rows = new ArrayList<Row>();
		for (String line : text.split("\r\n|\n|\r")) {
			List<Long> times = new ArrayList<Long>();
			Matcher m = TIME_TAG.matcher(line);
			int end = 0;
			// The start check stops at the first gap, so "[00:01][00:02]hi" gives two times, while
			// a bracketed time later in the text stays part of the lyric.
			while (m.find(end) && m.start() == end) {
				times.add(toMillis(m.group(1), m.group(2), m.group(3)));
				end = m.end();
			}
			String lyric = line.substring(end).trim();
			if (times.isEmpty() || lyric.length() == 0) {
				continue;
			}
			for (Long time : times) {
				rows.add(new Row(time, lyric));
			}
		}
		if (rows.isEmpty()) {
			return null;
		}
		// 稳定排序：同一时间的行保持文件中的顺序
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
			}
		});
		String[][] words = new String[rows.size()][];
		for (int i = 0; i < rows.size(); i++) {
			// Splits where whitespace meets non-whitespace, so "second line" becomes "second " and
			// "line".
			words[i] = rows.get(i).text.split("(?<=\\s)(?=\\S)");
		}
		return new LyricData(new LyricInfo(words));
	}

	private static long toMillis(String min, String sec, String frac) {
		// Example: "01" and "05" give 60000 + 5000 = 65000 ms.
		long millis = Long.parseLong(min) * 60000L + Long.parseLong(sec) * 1000L;
		if (frac != null) {
			// "2" = 200 ms, "20" = 200 ms, "200" = 200 ms
			millis += Long.parseLong((frac + "00").substring(0, 3));
		}
		return millis;
	}

	private static String readText(String path) throws IOException {
		String text = new String(FileUtil.readBytes(new FileInputStream(path)), "UTF-8");
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text;
	}

	private static class Row {
		final long time;
		final String text;

		Row(long time, String text) {
			this.time = time;
			this.text = text;
		}
	}
}
