/*
 * Robolectric tests of playing a Near-tab channel through the playback service, watched through a
 * play-state listener that records every callback as a string in events. launch() stops any
 * leftover playback, opens the app, waits for channel rows and registers the listener;
 * removeListener unregisters it, so listeners do not pile up on the static proxy. One test walks
 * the sign-in prompt, then play, the row mark, the playing bar, the recent-play row and stop. The
 * other gives the player no media info, so both the list tap and the player page's play button end
 * in error 4.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.main.FmLauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Playing a channel from the Near tab: sign-in, the playback service, the row mark, the playing
 * bar, recent plays, stop; and a stream the player cannot open.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * Callbacks may arrive off the test thread, so a copy-on-write list keeps reads during waits
	 * consistent.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final IFmPlayStateListener.Stub listener = new IFmPlayStateListener.Stub() {
		public void onBufferingStart() { events.add("buffering"); }
		public void onBufferingEnd() { events.add("buffered"); }
		public void onPlay() { events.add("play"); }
		public void onPause() { events.add("pause"); }
		public void onCompletion() { events.add("completion"); }
		public void onError(int errorCode) { events.add("error " + errorCode); }
	};
	private FmLauncherActivity activity;
	private ListView list;

	@Before
	public void launch() throws Exception {
		// Leaving something playing from an earlier test would send stray events to the listener.
		PlaybackServiceProxy.stop(); // the service is static: nothing left playing from another test
		activity = FmTestSupport.launch();
		list = (ListView) activity.findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> list.getCount() > 2 && list.getChildCount() > 2);
		PlaybackServiceProxy.addPlayStateListener(listener);
	}

	@After
	public void removeListener() {
		PlaybackServiceProxy.removePlayStateListener(listener);
	}

	@Test
	public void tapAsksLoginThenPlaysMarksAndRecordsAndSecondTapStops() throws Exception {
		// Every data source gets a 600000 ms duration and no preparation delay, so any stream
		// opens.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		final RadioEntry radio = (RadioEntry) list.getItemAtPosition(1);
		long start = System.currentTimeMillis();

		tapRow(1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// FmTestSupport.launch leaves the user logged out, so the first tap only raises the
		// prompt.
		assertFalse(LoginChecker.isLoggedIn());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FmTestSupport.idle();
		assertTrue(LoginChecker.isLoggedIn());
		// Confirming the prompt signs in but starts nothing; a second tap is needed to play.
		assertFalse(events.contains("play"));

		tapRow(1);
		FmTestSupport.waitUntil(() -> events.contains("play") && animating(1));
		assertTrue(PlaybackServiceProxy.isPlaying());
		assertEquals(radio.getRadioKey(), PlaybackServiceProxy.getCurrentChannelId());
		// Only the playing row shows a mark; row 2 is another channel.
		assertEquals(View.GONE, playMark(2).getVisibility());
		TextView bar = (TextView) activity.findViewById(R.id.fm_playing_bar);
		assertEquals("正在播放：" + radio.getChannelName(), bar.getText().toString());
		List<RadioEntry> recent = RadioDbHelper.getInstance().query("key = ? AND type = ?",
				new String[] { String.valueOf(radio.getRadioKey()), "2" }, null);
		assertEquals(1, recent.size());
		// The recent-play row was written during this test, since its time is not before start.
		assertTrue(recent.get(0).getTime() >= start);

		tapRow(1);
		FmTestSupport.waitUntil(() -> events.contains("pause") && !animating(1));
		// The mark stays on the current channel but its animation stops, as animating() checks.
		assertEquals(View.VISIBLE, playMark(1).getVisibility()); // the current channel, stopped
		assertFalse(PlaybackServiceProxy.isPlaying());
		assertEquals("已停止：" + radio.getChannelName(), bar.getText().toString());
	}

	/** No media info for the stream: the player cannot open it; the player page tells the user. */
	@Test
	public void unknownStreamGivesErrorAndToastOnPlayerPage() throws Exception {
		LoginChecker.setLoggedIn(true);
		tapRow(1);
		// With no media info the player cannot open the stream, and the listener reports error
		// code 4.
		FmTestSupport.waitUntil(() -> events.contains("error 4"));
		assertFalse(PlaybackServiceProxy.isPlaying());

		activity.findViewById(R.id.fm_playing_bar).performClick();
		FmTestSupport.idle();
		assertTrue(activity.isFMPlayerFragmentShowing());
		// Cleared so the wait below sees only the error caused by the player page's play button.
		events.clear();
		activity.findViewById(R.id.fm_play_img_id).performClick();
		FmTestSupport.waitUntil(() -> events.contains("error 4")
				&& "该电台播放不了，请试试其他电台".equals(ShadowToast.getTextOfLatestToast()));
	}

	private void tapRow(int position) {
		// Children exist only for visible rows, so the child index is offset by the first visible
		// position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		FmTestSupport.idle();
	}

	/** The row's mark runs its animation only while its channel plays. */
	private boolean animating(int position) {
		View mark = playMark(position);
		// The cast assumes the mark's background is an AnimationDrawable; it runs only while that
		// row's channel plays.
		return mark.getVisibility() == View.VISIBLE && ((AnimationDrawable) mark.getBackground()).isRunning();
	}

	private View playMark(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.fm_near_play_mark);
	}
}
