/*
 * Runs the FM launcher under Robolectric and drives its player page. Each test starts playback
 * from a near-list row or a search result, opens the page through the playing bar, and then checks
 * one part of it: next, collect, the flick that closes the page, the quality sheet, the programme
 * pop-up, the polled song and its lyric, or a quality change. setUp and tearDown both reset app
 * state. setUp also signs in, reports Wi-Fi and registers media for every stream a channel can ask
 * for. The helpers shown, touchCard and title read the field page, so a test must set it first, as
 * openPlayerOnFirstNearRow does.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.FlowQualityDialog;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Player page: opened from the playing bar after a near row is played. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

	/**
	 * A stream URL is this prefix, then the channel key, a slash and the rate. Channel 7002 at
	 * rate 24 gives STREAM + "7002/24.m3u8", which is the form the tests compare with the queue
	 * entry.
	 */
	private static final String STREAM = "http://127.0.0.1:18090/live/channel3/";
	private FmLauncherActivity activity;
	/**
	 * Root of the player fragment. It is looked up only after the playing bar was tapped and the
	 * looper idled, and it is null until then.
	 */
	private View page;

	@After
	public void tearDown() {
		// Resetting after each test as well as before it keeps what this test leaves behind from
		// reaching whatever runs next.
		FmTestSupport.resetAppState();
	}

	@Before
	public void setUp() throws Exception {
		FmTestSupport.resetAppState();
		// The LoginChecker stub starts signed out, so each test signs in before the launcher
		// starts.
		LoginChecker.setLoggedIn(true);
		// Wi-Fi comes first, and on Wi-Fi the first channel plays its 48 stream. The first test
		// switches to mobile before playing the next channel and then expects the 24 stream.
		network(ConnectivityManager.TYPE_WIFI);
		// Registers keys 7001 to 7012, each at rates 24 and 48, with ShadowMediaPlayer as 600000
		// ms long and with no preparation delay, so any channel the tests reach can prepare.
		for (int key = 7001; key <= 7012; key++) {
			for (String rate : new String[] { "24", "48" }) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + key + "/" + rate + ".m3u8"),
						new ShadowMediaPlayer.MediaInfo(600000, 0));
			}
		}
	}

	/** From the start: plays the first near row (北京新闻广播, 7001), then taps the playing bar. */
	private String openPlayerOnFirstNearRow() throws Exception {
		activity = FmTestSupport.launch();
		final ListView list = (ListView) activity.findViewById(R.id.fm_near_listview);
		// The first channel is child 1, so the wait asks for at least three children before that
		// row is read.
		FmTestSupport.waitUntil(() -> list.getChildCount() > 2);
		// The name is read from the row before the click so it can be compared with the page
		// title.
		String name = ((TextView) list.getChildAt(1).findViewById(R.id.fm_near_channel_name)).getText().toString();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// The bar is tapped only once the proxy reports playing; before that, the playing bar has
		// no channel to open.
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		activity.findViewById(R.id.fm_playing_bar).performClick();
		// Idling runs the work the bar click posts, so the page view can be found right after.
		FmTestSupport.idle();
		page = activity.findViewById(R.id.fm_framework_player);
		return name;
	}

	private static void network(int type) {
		// Replaces the active network that the shadow ConnectivityManager reports with a
		// connected, available one of the given ConnectivityManager.TYPE_ value.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The view of the given id on the card that the player page's pager rests on. */
	private View shown(int id) {
		ViewPager pager = (ViewPager) page.findViewById(R.id.fm_view_pager);
		// The card in view is the child whose left edge equals the pager's scroll offset. With
		// 1080 px cards side by side and item 2 in view, scrollX is 2160, and only the card laid
		// out at left 2160 matches. Child index says nothing about item order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i).findViewById(id);
			}
		}
		throw new AssertionError("no card in view");
	}

	/**
	 * Touches the window at the pager's centre, where the card shows: down, then moves right by dx
	 * each 10 ms, then up.
	 */
	private void touchCard(int moves, int dx) {
		View pager = page.findViewById(R.id.fm_view_pager);
		int[] at = new int[2];
		// Coordinates are taken in window space because the events go to the activity, which
		// routes them down through the pager's parents as a real touch would.
		pager.getLocationInWindow(at);
		float x = at[0] + pager.getWidth() / 2f, y = at[1] + pager.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// For touchCard(3, 40), the moves land at x+40, x+80 and x+120 at 10, 20 and 30 ms, and
		// the up lands at x+160 at 40 ms: 160 px in 40 ms is a fast flick right. touchCard(0, 0)
		// sends only a down and an up at one point 10 ms apart, which is a tap.
		for (int i = 1; i <= moves; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * (moves + 1), MotionEvent.ACTION_UP,
				x + dx * (moves + 1), y, 0));
		// Idles so that work the gesture posts, such as closing the page or showing a dialog, has
		// run before the caller asserts.
		FmTestSupport.idle();
	}

	private String title() {
		return ((TextView) page.findViewById(R.id.fm_common_title_txt)).getText().toString();
	}

	@Test
	public void barOpensPlayingChannelNextPlaysNextAndCollectMarksIt() throws Exception {
		String first = openPlayerOnFirstNearRow();
		assertTrue(activity.isFMPlayerFragmentShowing());
		assertEquals(first, title());

		network(ConnectivityManager.TYPE_MOBILE); // 自动 quality follows the network when the next plays
		page.findViewById(R.id.fm_play_next).performClick();
		// Both conditions are needed, because isPlaying alone can still be true for 7001 before
		// the switch to 7002 happens.
		FmTestSupport.waitUntil(() -> PlaybackServiceProxy.isPlaying() && PlaybackServiceProxy.getCurrentChannelId() == 7002L);
		assertEquals("北京音乐广播", title());
		assertEquals(STREAM + "7002/24.m3u8", current().getStreamUrl());

		page.findViewById(R.id.fm_play_collect).performClick();
		// Collecting swaps the two icons, shows a toast and records the key in CollectManager.
		assertEquals(View.VISIBLE, page.findViewById(R.id.fm_play_has_collect_icon).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.fm_play_no_collect_icon).getVisibility());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(CollectManager.getInstance().isCollected(7002L));

		// a quick flick to the right on the card closes the page and leaves no drag behind: opened
		// again, a tap on its card opens the quality sheet
		touchCard(3, 40);
		assertFalse(activity.isFMPlayerFragmentShowing());
		activity.findViewById(R.id.fm_playing_bar).performClick();
		// One second of looper time lets the reopened page's posted work finish before the tap.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		touchCard(0, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof FlowQualityDialog);
	}

	/** A playlist of one channel (a search result) does not page, yet its card takes taps. */
	@Test
	public void oneChannelCardOpensQualitySheetAndScheduleShowsEmptyAndRetryViews() throws Exception {
		activity = FmTestSupport.launch();
		ListView near = (ListView) activity.findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> near.getChildCount() > 2);
		// The search button lives inside the near list, so the list is awaited before the button
		// is looked up.
		near.findViewById(R.id.fm_near_search_radio).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.fm_search_radio_edit)).setText("北京新闻广播");
		// Idling lets the text change run the search before the results are counted.
		FmTestSupport.idle();
		ListView results = (ListView) search.findViewById(R.id.fm_search_radio_list);
		assertEquals(1, results.getCount());
		results.performItemClick(null, 0, 0);
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		activity.findViewById(R.id.fm_playing_bar).performClick();
		FmTestSupport.idle();
		page = activity.findViewById(R.id.fm_framework_player);
		// With a single channel the pager cannot page, yet this tap must still reach the card as a
		// click.
		touchCard(0, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof FlowQualityDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// the programme pop-up: another state code shows the retry view; a retry that finds no
		// programmes shows the empty view
		String reply = "{\"channel_key\":7001,\"state_code\":";
		// Each wait stays inside its withReply block, so the pop-up's request is answered with
		// that block's state_code before the block ends.
		FmTestSupport.withReply("listen.fm.program.channeldatelist", 200, reply + "2,\"program_list\":[]}", () -> {
			page.findViewById(R.id.fm_play_more).performClick();
			FmTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.fm_program_refresh_layout)
					.getVisibility() == View.VISIBLE);
			return null;
		});
		// Kept from the first block because the retry in the second block runs on this same
		// pop-up, and the lambda needs a final reference.
		final Dialog programmes = ShadowDialog.getLatestDialog();
		FmTestSupport.withReply("listen.fm.program.channeldatelist", 200, reply + "1,\"program_list\":[]}", () -> {
			programmes.findViewById(R.id.fm_program_refresh_layout).performClick();
			FmTestSupport.waitUntil(() -> programmes.findViewById(R.id.fm_program_list_empty).getVisibility() == View.VISIBLE);
			return null;
		});
	}

	@Test
	public void pollShowsServerSongAndLyricDialogShowsItsLines() throws Exception {
		openPlayerOnFirstNearRow();
		// The card's song name fills in once a poll reply arrives.
		PollManager.getInstance().startPoll();
		final TextView song = (TextView) page.findViewById(R.id.fm_play_song_name);
		// For 7001 the server returns one of two songs, so either name ends the wait.
		FmTestSupport.waitUntil(() -> song.getText().toString().matches("远方的山|海星之歌"));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// the server's 7001 songs: name -> first lyric line
		String line = song.getText().toString().equals("远方的山") ? "山吹过光的窗前" : "我在海里等你";

		// Tapping the panel opens the song operations dialog. Its lyric entry then opens a second
		// dialog, which becomes the latest one.
		page.findViewById(R.id.fm_panelContent).performClick();
		Dialog operate = ShadowDialog.getLatestDialog();
		operate.findViewById(R.id.fm_song_showlrc_layout).performClick();
		final Dialog lyric = ShadowDialog.getLatestDialog();
		final TextView lines = (TextView) lyric.findViewById(R.id.fm_song_lrc_text);
		// The lyric arrives after the dialog shows, so the text is awaited before any assert.
		FmTestSupport.waitUntil(() -> lines.getText().length() > 0);
		assertTrue(lyric.isShowing());
		assertEquals(song.getText().toString(), ((TextView) lyric.findViewById(R.id.fm_common_title_txt)).getText().toString());
		// The lyric text is passed as the message so it shows on failure. The first line must
		// match exactly and be followed by a line break.
		assertTrue(lines.getText().toString(), lines.getText().toString().startsWith(line + "\n"));

		// the next programme's poll brings its host to the card's 主播 line
		String next = "{\"data\":[{\"channel_key\":7001,\"channel_name\":\"北京新闻广播\",\"channel_image_url\":\"\","
				+ "\"program_key\":9,\"program_name\":\"岳麓书声\",\"listener_count\":5,\"program_compere\":\"欧阳岚\"}]}";
		// The reply carries program_compere for the same channel key, and the card shows it after
		// 主播：.
		FmTestSupport.withReply("listen.fm.channel.default", 200, next, () -> {
			// pollCounter is private, so it is set to 0 through reflection before poll() is called
			// directly, rather than waiting for the running poll.
			ReflectionHelpers.setField(PollManager.getInstance(), "pollCounter", 0);
			PollManager.getInstance().poll();
			return null;
		});
		FmTestSupport.idle();
		// Read through shown(), because each pager card has its own anchor view and
		// page.findViewById could return one that is off screen.
		assertEquals("主播：欧阳岚", ((TextView) shown(R.id.fm_play_page_anchor_tx)).getText().toString());
	}

	@Test
	public void lowQualityPlays24Stream() throws Exception {
		openPlayerOnFirstNearRow();
		assertTrue(current().getStreamUrl().endsWith("/48.m3u8"));

		// The menu key opens the quality dialog. Its low entry restarts playback, which the wait
		// below catches, on the 24 stream.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.fm_flow_low_layout).performClick();
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		assertEquals(STREAM + "7001/24.m3u8", current().getStreamUrl());
	}

	private static RadioEntry current() {
		// The entry being played is the queue array at the proxy's current position.
		return PlaybackServiceProxy.getQueue()[PlaybackServiceProxy.getQueuePosition()];
	}
}
