package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.poll.PollManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Player page (issue 7): opened from the playing bar after a near row is played. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

	private static final String STREAM = "http://127.0.0.1:18090/live/channel3/";
	private FmLauncherActivity activity;
	private View page;
	private ShadowMediaPlayer.MediaInfo low7001;

	@After
	public void tearDown() {
		FmTestSupport.resetAppState();
	}

	@Before
	public void setUp() throws Exception {
		FmTestSupport.resetAppState();
		LoginChecker.setLoggedIn(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (int key = 7001; key <= 7012; key++) {
			for (String rate : new String[] { "24", "48" }) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + key + "/" + rate + ".m3u8"), info);
				if (key == 7001 && rate.equals("24")) {
					low7001 = info;
				}
			}
		}
	}

	/** From the start: plays the first near row (北京新闻广播, 7001), then taps the playing bar. */
	private String openPlayerOnFirstNearRow() throws Exception {
		activity = FmTestSupport.launch();
		final ListView list = (ListView) activity.findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> list.getChildCount() > 2);
		String name = ((TextView) list.getChildAt(1).findViewById(R.id.fm_near_channel_name)).getText().toString();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		activity.findViewById(R.id.fm_playing_bar).performClick();
		FmTestSupport.idle();
		page = activity.findViewById(R.id.fm_framework_player);
		return name;
	}

	private String title() {
		return ((TextView) page.findViewById(R.id.fm_common_title_txt)).getText().toString();
	}

	@Test
	public void barOpensPlayingChannelNextPlaysNextAndCollectMarksIt() throws Exception {
		String first = openPlayerOnFirstNearRow();
		assertTrue(activity.isFMPlayerFragmentShowing());
		assertEquals(first, title());

		page.findViewById(R.id.fm_play_next).performClick();
		FmTestSupport.waitUntil(() -> PlaybackServiceProxy.isPlaying() && PlaybackServiceProxy.getCurrentChannelId() == 7002L);
		assertEquals("北京音乐广播", title());

		page.findViewById(R.id.fm_play_collect).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.fm_play_has_collect_icon).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.fm_play_no_collect_icon).getVisibility());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(CollectManager.getInstance().isCollected(7002L));
	}

	@Test
	public void pollShowsServerSongAndLyricDialogShowsItsLines() throws Exception {
		openPlayerOnFirstNearRow();
		PollManager.getInstance().startPoll();
		final TextView song = (TextView) page.findViewById(R.id.fm_play_song_name);
		FmTestSupport.waitUntil(() -> song.getText().toString().matches("远方的山|海星之歌"));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// the server's 7001 songs: name -> first lyric line
		String line = song.getText().toString().equals("远方的山") ? "山吹过光的窗前" : "我在海里等你";

		page.findViewById(R.id.fm_panelContent).performClick();
		Dialog operate = ShadowDialog.getLatestDialog();
		operate.findViewById(R.id.fm_song_showlrc_layout).performClick();
		final Dialog lyric = ShadowDialog.getLatestDialog();
		final TextView lines = (TextView) lyric.findViewById(R.id.fm_song_lrc_text);
		FmTestSupport.waitUntil(() -> lines.getText().length() > 0);
		assertTrue(lyric.isShowing());
		assertEquals(song.getText().toString(), ((TextView) lyric.findViewById(R.id.fm_common_title_txt)).getText().toString());
		assertTrue(lines.getText().toString(), lines.getText().toString().startsWith(line + "\n"));
	}

	@Test
	public void lowQualityPlays24StreamAndItsErrorShowsToast() throws Exception {
		low7001.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		openPlayerOnFirstNearRow();
		assertTrue(current().getStreamUrl().endsWith("/48.m3u8"));

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.fm_flow_low_layout).performClick();
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		assertEquals(STREAM + "7001/24.m3u8", current().getStreamUrl());

		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals("该电台播放不了，请试试其他电台", ShadowToast.getTextOfLatestToast());
	}

	private static RadioEntry current() {
		return PlaybackServiceProxy.getQueue()[PlaybackServiceProxy.getQueuePosition()];
	}
}
