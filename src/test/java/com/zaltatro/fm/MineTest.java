/*
 * Robolectric tests of the Mine tab and of the full collect and recent pages, all starting from
 * state that setUp builds through the app's own calls. setUp reads the Near list's channels into
 * radios (skipping the header at position 0), collects radios 0 to 2 and then plays radios 1 to 3,
 * waiting for each play. Finally it opens the Mine tab and waits for the newest recent play to
 * appear. Each test then taps rows, more buttons and edit controls, and checks section texts,
 * toasts and playback. tearDown resets shared app state, since collections, recents and playback
 * persist in singletons.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.mycenter.CollectFragment;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.mycenter.RecentFragment;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Mine tab, collect page and recent page. Setup, through the app: near channels 0-2
 * collected (three, so the collect header's "more" shows), then 1-3 played.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	private FmLauncherActivity activity;
	/**
	 * Near-list channels in list order, without the header; tests refer to them by index through
	 * name(i).
	 */
	private final ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
	private ListView mine;

	@After
	public void tearDown() {
		FmTestSupport.resetAppState();
	}

	@Before
	public void setUp() throws Exception {
		activity = FmTestSupport.launchSignedIn();
		final ListView near = (ListView) activity.findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> near.getCount() > 4);
		// Starts at 1 because position 0 of the Near list is a header.
		for (int i = 1; i < near.getCount(); i++) {
			radios.add((RadioEntry) near.getItemAtPosition(i));
		}
		for (int i = 0; i < 3; i++) {
			CollectManager.getInstance().saveCollect(radios.get(i), true, 0);
			// Lets each save's posted work run and moves the looper clock forward before the next
			// save.
			tick();
		}
		for (int i = 1; i <= 3; i++) {
			// Toggling play on an entry that is not playing starts it; waiting for each one keeps
			// the recent-play order 1, 2, 3.
			RadioPlaylistManager.getInstance().togglePlay(activity, radios, i);
			playing(radios.get(i));
			tick();
		}
		((ViewGroup) activity.findViewById(R.id.fm_main_radio)).getChildAt(2).performClick();
		// The Mine tab is the third child of the main radio group, clicked just above.
		mine = (ListView) activity.findViewById(R.id.fm_mine_all_list);
		FmTestSupport.waitUntil(() -> FmTestSupport.texts(mine).contains(name(3)));
	}

	private void tick() {
		// Runs the main looper 50 ms ahead, so tasks posted with short delays run too.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	private void playing(final RadioEntry radio) throws Exception {
		FmTestSupport.waitUntil(() -> PlaybackServiceProxy.isPlaying()
				&& PlaybackServiceProxy.getCurrentChannelId() == radio.getRadioKey());
	}

	private String name(int i) {
		return radios.get(i).getChannelName();
	}

	private View page() {
		return activity.getTopFragment().getView();
	}

	private void clickFooter() {
		// The footer's content view is the delete button itself, so one click on it acts on every
		// checked row.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().performClick();
	}

	@Test
	public void mineTabShowsBothSectionsNewestFirstAndRowTapPlaysItsSection() throws Exception {
		// Each section shows its two newest entries: radios[0] is collected but hidden, and "more"
		// leads to the full list.
		assertEquals(Arrays.asList("我的收藏", "更多", name(2), name(1), "最近收听", "更多", name(3), name(2)),
				FmTestSupport.texts(mine));

		mine.performItemClick(mine.getChildAt(0), 0, 0); // the collect header plays nothing
		FmTestSupport.idle();
		// The channel played last in setUp is still playing, which proves the header tap played
		// nothing.
		assertEquals(radios.get(3).getRadioKey(), PlaybackServiceProxy.getCurrentChannelId());

		mine.performItemClick(mine.getChildAt(2), 2, 2); // second collected row: radios[1]
		playing(radios.get(1));
		List<Long> queue = new ArrayList<Long>();
		for (RadioEntry entry : RadioPlaylistManager.getInstance().getPlaylist()) {
			queue.add(entry.getRadioKey());
		}
		long k0 = radios.get(0).getRadioKey(), k1 = radios.get(1).getRadioKey(), k2 = radios.get(2).getRadioKey();
		// The queue holds the whole collect section newest first [k2, k1, k0], hidden radios[0]
		// included, wrapped as [last, ..., first].
		assertEquals(Arrays.asList(k0, k2, k1, k0, k2), queue);
	}

	@Test
	public void deletedRecentRowLeavesTheSectionItsRowTapsPlay() throws Exception {
		// Children are: collect header, two collect rows, recent header, then recent rows, so
		// child 4 is the first recent row.
		View row = mine.getChildAt(4); // recent row 0: radios[3]
		row.findViewById(R.id.fm_mine_more_btn_view).performClick();
		FmTestSupport.idle();
		row.findViewById(R.id.fm_mine_delete).performClick();
		assertEquals("已从最近收听中移除", ShadowToast.getTextOfLatestToast());
		// before the reload, the row that now shows radios[2] plays radios[2]
		mine.performItemClick(mine.getChildAt(4), 4, 4);
		// Playing radios[2] shows the row taps read the section's updated list, not the deleted
		// entry.
		playing(radios.get(2));
	}

	@Test
	public void collectPageUncollectsAllCheckedAndMineShowsTheHint() throws Exception {
		// The collect header is child 0; its more button opens the full collect page with all
		// three rows.
		mine.getChildAt(0).findViewById(R.id.fm_common_head_more).performClick();
		assertTrue(activity.getTopFragment() instanceof CollectFragment);
		final ListView list = (ListView) page().findViewById(R.id.fm_all_list);
		FmTestSupport.waitUntil(() -> list.getChildCount() == 3);

		page().findViewById(R.id.fm_common_title_edit).performClick();
		// the delete footer stays when a row or 全选 is tapped, and shows at its full 52dp
		PopupWindow footer = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Not outside-touchable, so taps on rows or the check-all box do not close the footer.
		assertFalse(footer.isOutsideTouchable());
		FmTestSupport.idle();
		// The footer is laid out at 52dp in pixels: 52 at density 1.0, 104 at density 2.0.
		assertEquals(Math.round(52 * activity.getResources().getDisplayMetrics().density), footer.getContentView().getHeight());
		// cancel clears every check
		page().findViewById(R.id.fm_checkall).performClick();
		// Cancel after check-all must reset the count that the next edit session shows to zero.
		page().findViewById(R.id.fm_common_title_edit_cancel).performClick();
		page().findViewById(R.id.fm_common_title_edit).performClick();
		assertEquals("已选0个", ((TextView) page().findViewById(R.id.fm_checkCount)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("已选1个", ((TextView) page().findViewById(R.id.fm_checkCount)).getText().toString());
		page().findViewById(R.id.fm_checkall).performClick();
		assertEquals("已选3个", ((TextView) page().findViewById(R.id.fm_checkCount)).getText().toString());
		clickFooter();
		assertEquals("已取消收藏所选电台", ShadowToast.getTextOfLatestToast());
		// Runs the delayed return to the main fragment that follows the uncollect.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(activity.getTopFragment() instanceof FMMainFragment);

		FmTestSupport.waitUntil(() -> FmTestSupport.texts(mine).contains("还没有收藏的电台"));
		// With no collections the section shows only the hint, while the recent section is
		// unchanged.
		assertEquals(Arrays.asList("我的收藏", "还没有收藏的电台", "最近收听", "更多", name(3), name(2)),
				FmTestSupport.texts(mine));
		assertFalse(CollectManager.getInstance().isCollected(radios.get(2).getRadioKey()));
	}

	@Test
	public void recentPageDeletesCheckedRowAndMineNoLongerListsIt() throws Exception {
		// Child 3 is the recent header; its more button opens the full recent page.
		mine.getChildAt(3).findViewById(R.id.fm_common_head_more).performClick();
		assertTrue(activity.getTopFragment() instanceof RecentFragment);
		final ListView list = (ListView) page().findViewById(R.id.fm_all_list);
		FmTestSupport.waitUntil(() -> list.getChildCount() == 3);
		// The recent page lists newest first, so its first row is radios[3].
		assertEquals(name(3), FmTestSupport.texts(list.getChildAt(0)).get(0));

		page().findViewById(R.id.fm_common_title_edit).performClick();
		FmTestSupport.idle();
		list.performItemClick(list.getChildAt(1), 1, 1);
		page().findViewById(R.id.fm_common_title_edit_cancel).performClick(); // cancel clears the check
		page().findViewById(R.id.fm_common_title_edit).performClick();
		assertEquals("已选0个", ((TextView) page().findViewById(R.id.fm_checkCount)).getText().toString());
		FmTestSupport.idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("已选1个", ((TextView) page().findViewById(R.id.fm_checkCount)).getText().toString());
		clickFooter();
		assertEquals("已删除所选电台", ShadowToast.getTextOfLatestToast());

		page().findViewById(R.id.fm_common_title_back_image).performClick();
		FmTestSupport.waitUntil(() -> !FmTestSupport.texts(mine).contains(name(3)));
		// The collect section fills texts 0 to 3, and with two recents left the recent section
		// shows no "more".
		assertEquals(Arrays.asList("最近收听", name(2), name(1)),
				FmTestSupport.texts(mine).subList(4, 7));
	}
}
