// Stand-in for the host app's song library (collect / download a song). It shows a toast; no song
// is really collected or downloaded.
package com.zaltatro.common.module.fm;

import android.widget.Toast;

import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.module.fm.model.SongEntry;

public class FmSongHelper {

	public static void collectSong(AbsFrameworkActivity activity, SongEntry song) {
		tip(activity, song, "已收藏：");
	}

	public static void downloadSong(AbsFrameworkActivity activity, SongEntry song) {
		tip(activity, song, "已加入下载：");
	}

	private static void tip(AbsFrameworkActivity activity, SongEntry song, String tip) {
		String name = song == null ? "" : song.getSinger() + "-" + song.getSongName();
		Toast.makeText(activity.getApplicationContext(), tip + name, Toast.LENGTH_SHORT).show();
	}
}
