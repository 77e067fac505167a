// Stand-in for the host app's song library (collect / download a song). It records each request
// and shows a toast; no song is really collected or downloaded.
package com.zaltatro.common.module.fm;

import android.widget.Toast;

import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.module.fm.model.SongEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FmSongHelper {

	public static final String ACTION_COLLECT = "collect";
	public static final String ACTION_DOWNLOAD = "download";

	/** Requests in order, each "collect:<singer>-<song>" or "download:<singer>-<song>". */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	public static void collectSong(AbsFrameworkActivity activity, SongEntry song) {
		record(activity, ACTION_COLLECT, song, "已收藏：");
	}

	public static void downloadSong(AbsFrameworkActivity activity, SongEntry song) {
		record(activity, ACTION_DOWNLOAD, song, "已加入下载：");
	}

	private static void record(AbsFrameworkActivity activity, String action, SongEntry song, String tip) {
		String name = song == null ? "" : song.getSinger() + "-" + song.getSongName();
		REQUESTS.add(action + ":" + name);
		Toast.makeText(activity.getApplicationContext(), tip + name, Toast.LENGTH_SHORT).show();
	}
}
