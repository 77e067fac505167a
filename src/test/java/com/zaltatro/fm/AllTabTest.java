/*
 * Robolectric tests of the All tab, each starting from a signed-in launch with cleared app state
 * and the first page of channels loaded. They drive the real list, dialogs and fragments, and poll
 * with FmTestSupport.waitUntil while app threads fetch data. They check paging, search-and-play,
 * row expansion, collecting, the programme schedule with its retry and empty states, and that the
 * loading footer is inert.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.allpage.FmAllFragment;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.dialog.RadioSearchDialog;
import com.zaltatro.fm.entry.ProgramEntry;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The All tab: pages of 30 with song names, search, row actions and the programme schedule. */
@RunWith(RobolectricTestRunner.class)
public class AllTabTest {

	private FmLauncherActivity activity;
	private ListView list;

	@Before
	public void launch() throws Exception {
		activity = FmTestSupport.launchSignedIn();
		// The All tab's list lives in whichever child fragment of the main fragment is an
		// FmAllFragment.
		for (Fragment f : FMMainFragment.instance.getChildFragmentManager().getFragments()) {
			if (f instanceof FmAllFragment) {
				list = (ListView) f.getView().findViewById(R.id.fm_near_listview);
			}
		}
		FmTestSupport.waitUntil(() -> list.getCount() == 32); // header, 30 channels, footer
	}

	@Test
	public void pagesOfThirtyWithSongsNextPageWhenRestingOnLastRowFooterGoneAfterLast() throws Exception {
		// Waits until the whole first page has song names and the first row shows its entry's
		// name.
		FmTestSupport.waitUntil(() -> entry(30).getSongName() != null
				&& entry(1).getSongName().equals(text(list.getChildAt(1), R.id.fm_near_song_name)));
		for (int i = 1; i <= 30; i++) {
			assertFalse(entry(i).getSongName().isEmpty());
			// Blanking every name lets the later refresh be seen as names reappearing.
			entry(i).setSongName("");
		}
		// on the All tab, a song refresh reaches every visible channel, the last one too
		((ViewGroup) activity.findViewById(R.id.fm_main_radio)).getChildAt(1).performClick();
		final int last = list.getLastVisiblePosition();
		// A last visible position below 31 means the footer is off screen, so the checked row is a
		// channel that is actually shown.
		assertTrue(last < 31);
		activity.sendBroadcast(new Intent("com.zaltatro.fm.msg.refresh.song.info"));
		FmTestSupport.waitUntil(() -> !entry(last).getSongName().isEmpty());
		restOnLastRow();
		// 62 rows: header, 60 channels and the footer.
		FmTestSupport.waitUntil(() -> list.getCount() == 62);
		restOnLastRow();
		FmTestSupport.waitUntil(() -> list.getFooterViewsCount() == 0); // 70 channels: the last page has 10
		// 71 rows: the header and 70 channels, with the footer removed.
		assertEquals(71, list.getCount());
		Set<Long> keys = new HashSet<Long>();
		for (int i = 1; i <= 70; i++) {
			keys.add(entry(i).getRadioKey());
		}
		// Seventy distinct keys show that no channel was loaded twice across pages.
		assertEquals(70, keys.size());
	}

	@Test
	public void searchHeaderFindsPartOfNameAndTapPlaysIt() throws Exception {
		list.findViewById(R.id.fm_near_search_radio).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RadioSearchDialog && dialog.isShowing());
		((EditText) dialog.findViewById(R.id.fm_search_radio_edit)).setText("交通");
		FmTestSupport.idle();
		ListView results = (ListView) dialog.findViewById(R.id.fm_search_radio_list);
		int match = -1;
		for (int i = 0; i < results.getCount(); i++) {
			String name = ((RadioEntry) results.getItemAtPosition(i)).getChannelName();
			assertTrue(name, name.contains("交通"));
			match = "北京交通广播".equals(name) ? i : match;
		}
		assertTrue(match >= 0);
		long key = ((RadioEntry) results.getItemAtPosition(match)).getRadioKey();
		results.performItemClick(null, match, match);
		// Waits for the tap to reach the player through PlaybackServiceProxy.
		FmTestSupport.waitUntil(() -> PlaybackServiceProxy.isPlaying());
		// Playback must be on the tapped channel, and the dialog must close.
		assertEquals(key, PlaybackServiceProxy.getCurrentChannelId());
		assertFalse(dialog.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowExpandsCollectsIntoMineAndOpensScheduleWithOnAirMarked() throws Exception {
		final RadioEntry radio = entry(1), other = entry(2);
		// Deleting the channel's record first makes sure the row starts uncollected.
		RadioDbHelper.getInstance().deleteByKey(radio.getRadioKey());
		list.getChildAt(1).findViewById(R.id.fm_near_more_btn_view).performClick();
		// Half a second of main-looper time lets the row's expansion settle.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.fm_list_item_child_view).getVisibility());
		// the "more" arrow, turned for "expanded", looks different from the arrow at rest
		ImageView more = (ImageView) list.getChildAt(1).findViewById(R.id.fm_near_more_btn_view);
		assertEquals(180f, more.getRotation(), 0f);
		Drawable arrow = more.getDrawable();
		int w = arrow.getIntrinsicWidth(), h = arrow.getIntrinsicHeight();
		Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		arrow.setBounds(0, 0, w, h);
		arrow.draw(new Canvas(drawn));
		// The drawable is rendered with native graphics, and its alpha is compared near the
		// top-left and bottom-right corners; an arrow drawn the same at both points would fail.
		assertTrue(Color.alpha(drawn.getPixel(2, 1)) != Color.alpha(drawn.getPixel(w - 3, h - 2)));

		// another channel collected elsewhere leaves the expanded row's label as it is
		CollectManager.getInstance().saveCollect(other, true, 0);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The expanded row keeps its uncollected label after another channel is collected, and
		// that other channel is uncollected again afterwards.
		assertEquals("收藏", text(list.getChildAt(1), R.id.fm_near_collect));
		CollectManager.getInstance().saveCollect(other, false, 0);

		list.getChildAt(1).findViewById(R.id.fm_near_collect).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("已收藏", text(list.getChildAt(1), R.id.fm_near_collect));
		assertTrue(RadioDbHelper.getInstance().isCollected(radio.getRadioKey()));
		final ListView mine = (ListView) FMMainFragment.myFragment.getView().findViewById(R.id.fm_mine_all_list);
		// Collecting must also reach the Mine tab's list, where the channel appears with view type
		// 5.
		FmTestSupport.waitUntil(() -> {
			for (int i = 0; i < mine.getCount(); i++) {
				RadioEntry e = (RadioEntry) mine.getItemAtPosition(i);
				if (e.getViewType() == 5 && e.getRadioKey() == radio.getRadioKey()) {
					return true;
				}
			}
			return false;
		});

		list.getChildAt(1).findViewById(R.id.fm_near_show_program).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(activity.getTopFragment() instanceof ProgramFragment);
		final View page = activity.getTopFragment().getView();
		final ListView programs = (ListView) page.findViewById(R.id.fm_program_list_view);
		FmTestSupport.waitUntil(() -> programs.getVisibility() == View.VISIBLE);
		assertEquals(radio.getChannelName(), text(page, R.id.fm_common_title_txt));
		// now is minutes since midnight, compared with each row's start as returned by minutes().
		int now = LocalTime.now().toSecondOfDay() / 60, marked = 0;
		for (int i = 0; i < programs.getCount(); i++) {
			boolean live = programs.getAdapter().getView(i, null, programs)
					.findViewById(R.id.fm_program_item_live).getVisibility() == View.VISIBLE;
			// A row is on air when it has started and the next has not. Example: with rows at
			// 08:00 and 09:00 and the time 08:30, 480 <= 510 < 540, so only row 0 is on air.
			boolean onAir = minutes(i, programs) <= now
					&& (i + 1 == programs.getCount() || now < minutes(i + 1, programs));
			assertEquals("row " + i, onAir, live);
			marked += live ? 1 : 0;
		}
		assertEquals(1, marked);

		// opened again under another state code the page shows the retry view; a retry that finds
		// no programmes shows the empty view
		page.findViewById(R.id.fm_common_title_back_image).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// Both replies share this prefix and differ only in state_code; both carry an empty
		// programme list.
		String reply = "{\"channel_key\":" + radio.getRadioKey() + ",\"state_code\":";
		// With state_code 2, the reopened page shows its retry layout.
		FmTestSupport.withReply("listen.fm.program.channeldatelist", 200, reply + "2,\"program_list\":[]}", () -> {
			list.getChildAt(1).findViewById(R.id.fm_near_show_program).performClick();
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			FmTestSupport.waitUntil(() -> activity.getTopFragment().getView()
					.findViewById(R.id.fm_program_refresh_layout).getVisibility() == View.VISIBLE);
			return null;
		});
		final View failed = activity.getTopFragment().getView();
		// Retrying on the failed page with state_code 1 and no programmes shows the empty view
		// instead.
		FmTestSupport.withReply("listen.fm.program.channeldatelist", 200, reply + "1,\"program_list\":[]}", () -> {
			failed.findViewById(R.id.fm_refresh_img).performClick();
			FmTestSupport.waitUntil(() -> failed.findViewById(R.id.fm_program_list_empty).getVisibility() == View.VISIBLE);
			return null;
		});
	}

	/** The "loading more" footer sits after the last channel: tapping it plays nothing. */
	@Test
	public void tappingLoadingFooterPlaysNothing() {
		// The last adapter position is the loading footer while more pages remain.
		int footer = list.getCount() - 1;
		// Tapping by position and id mimics a user tap on that row.
		list.performItemClick(null, footer, list.getItemIdAtPosition(footer));
		FmTestSupport.idle();
		assertFalse(PlaybackServiceProxy.isPlaying() || PlaybackServiceProxy.isBuffering());
	}

	private RadioEntry entry(int position) {
		return (RadioEntry) list.getItemAtPosition(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int minutes(int position, ListView programs) {
		// Example: "08:30" gives 8 * 60 + 30 = 510.
		String[] t = ((ProgramEntry) programs.getItemAtPosition(position)).getProgramTime().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/** The list comes to rest on its last row: the scroll listener the app set is told so. */
	private void restOnLastRow() {
		list.setSelection(list.getCount() - 1);
		FmTestSupport.idle();
		// The app's scroll listener is read from ListView's private field and told that the list
		// went idle, so the app's idle handling runs with the last row selected.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
