/*
 * Robolectric tests of the Near tab, the category change reached from the title bar, and a
 * location fix that replaces the stored province. Each test launches the app, then checks a list
 * against what LocationChannelLoader gives for a category id via waitForChannels, comparing keys
 * in order after the list's headers. The province lives in the process-wide MessagePrefs and the
 * location client's settings file, both of which the tests write to; forgetProvince clears them
 * after every test so later tests start from the default province.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.allpage.FmLocationChannelFragment;
import com.zaltatro.fm.allpage.FmProvinceFragment;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.framework.location.LocationHelper;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.radio.LocationChannelLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Near tab (stored province), the change of category, and a location fix that changes the
 * province.
 */
@RunWith(RobolectricTestRunner.class)
public class NearTest {

	@After
	public void forgetProvince() {
		// MessagePrefs is a process-wide singleton: leave the default (北京) for other tests.
		MessagePrefs.getInstance().setUserProvince("");
		// Stops a later launch from taking a province from the location settings that this class
		// wrote.
		MessagePrefs.getInstance().setCanGetUserProvince(false);
		// The province key written into this file by the location test is cleared so it is not
		// read again.
		RuntimeEnvironment.getApplication().getSharedPreferences(LocationClient.SETTINGS_FILE,
				Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Test
	public void nearTabShowsStoredProvinceChannelsWithSongs() throws Exception {
		MessagePrefs.getInstance().setUserProvince("广东");
		FmLauncherActivity activity = FmTestSupport.launch();
		ListView list = (ListView) activity.findViewById(R.id.fm_near_listview);
		// 19 is the category id the loader is asked for; the list must show its channels in the
		// loader's order.
		waitForChannels(list, 19);
		// Song names arrive after the channels do, so the wait holds until every channel row has
		// one.
		FmTestSupport.waitUntil(() -> {
			for (int i = 1; i < list.getCount(); i++) {
				if (((RadioEntry) list.getItemAtPosition(i)).getSongName() == null) {
					return false;
				}
			}
			return true;
		});
		// the rows show name, frequency, programme and the song on air
		RadioEntry first = (RadioEntry) list.getItemAtPosition(1);
		// The row may be drawn before its song arrives, so the view's text is awaited rather than
		// read once.
		FmTestSupport.waitUntil(() -> first.getSongName().equals(rowText(list, 1, R.id.fm_near_song_name)));
		assertEquals(first.getChannelName(), rowText(list, 1, R.id.fm_near_channel_name));
		assertEquals("FM " + first.getFrequency(), rowText(list, 1, R.id.fm_near_channel_hz));
		// Only the end is fixed: the row text starts with a listener count that the test does not
		// predict.
		assertTrue(rowText(list, 1, R.id.fm_near_program_name).endsWith("人在听  |  " + first.getProgramName()));
	}

	@Test
	public void titleButtonThenCategoryShowsThatCategoryChannels() throws Exception {
		FmLauncherActivity activity = FmTestSupport.launch();
		activity.findViewById(R.id.fm_common_title_change_image).performClick();
		FmTestSupport.idle();
		assertTrue(activity.getTopFragment() instanceof FmProvinceFragment);
		ListView categories = (ListView) activity.getTopFragment().getView().findViewById(R.id.fm_province_list);
		// Stays -1 if no category has that name, which the assertion below reports.
		int position = -1;
		for (int i = 0; i < categories.getCount(); i++) {
			if ("上海".equals(((Category) categories.getItemAtPosition(i)).getName())) {
				position = i;
			}
		}
		assertTrue("上海 among the categories", position >= 0);
		// A null view is enough for the item click listener to act on the position.
		categories.performItemClick(null, position, position);
		FmTestSupport.idle();

		assertTrue(activity.getTopFragment() instanceof FmLocationChannelFragment);
		TextView title = (TextView) activity.getTopFragment().getView().findViewById(R.id.fm_common_title_txt);
		assertEquals("上海台", title.getText().toString());
		final ListView channels = (ListView) activity.getTopFragment().getView().findViewById(R.id.fm_location_listview);
		// The list must hold the loader's channels for category 9, the id asked for after picking
		// that category.
		waitForChannels(channels, 9);
		FmTestSupport.waitUntil(() -> {
			for (int i = 0; i < channels.getCount(); i++) {
				if (song(channels, i) == null) {
					return false;
				}
			}
			return true;
		});
		// a song refresh reaches every visible row, the last one too
		for (int i = 0; i < channels.getCount(); i++) {
			((RadioEntry) channels.getItemAtPosition(i)).setSongName("");
		}
		// Taken once the songs have been cleared: the broadcast must refill this last visible row
		// too, not only the first ones.
		final int last = channels.getLastVisiblePosition();
		activity.sendBroadcast(new Intent("com.zaltatro.fm.msg.refresh.song.info"));
		FmTestSupport.waitUntil(() -> !song(channels, last).isEmpty());
	}

	private static String song(ListView list, int position) {
		return ((RadioEntry) list.getItemAtPosition(position)).getSongName();
	}

	/** A fix with a province and no city: the province is stored and the Near tab reloads it. */
	@Test
	public void locationFixWithProvinceOnlyReloadsNearTab() throws Exception {
		// The helper keeps the first context of the process; in this JVM that is another test's.
		Field helper = LocationHelper.class.getDeclaredField("instance");
		// Clearing the static field lets the next launch create the helper with this test's
		// context.
		helper.setAccessible(true);
		helper.set(null, null);
		FmLauncherActivity activity = FmTestSupport.launch();
		ListView list = (ListView) activity.findViewById(R.id.fm_near_listview);
		// Category 7 is what the launch loads with no province stored.
		waitForChannels(list, 7);
		list.findViewById(R.id.fm_near_search_radio).performClick(); // a search of 北京
		ShadowDialog.getLatestDialog().dismiss();

		// initAddress reads the province from the location client's settings file, so writing it
		// there stands for a fix without a city.
		RuntimeEnvironment.getApplication().getSharedPreferences(LocationClient.SETTINGS_FILE,
				Context.MODE_PRIVATE).edit().putString("province", "四川省").commit();
		new FMMethods().initAddress();
		FmTestSupport.idle();
		// The stored province drops the trailing suffix: "四川省" becomes "四川".
		assertEquals("四川", MessagePrefs.getInstance().getUserProvince());
		// Runs the delayed reload of the Near tab for the new province, whose channels are
		// category 23.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		waitForChannels(list, 23);

		// the search header now searches 四川
		list.findViewById(R.id.fm_near_search_radio).performClick();
		// The search dialog is opened again from the header row, so its scope reflects the new
		// province.
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.fm_search_radio_edit)).setText("新闻");
		// Lets the search that the text change triggers run before the results are read.
		FmTestSupport.idle();
		ListView results = (ListView) search.findViewById(R.id.fm_search_radio_list);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < results.getCount(); i++) {
			found.add(((RadioEntry) results.getItemAtPosition(i)).getChannelName());
		}
		assertTrue(found.toString(), found.contains("四川新闻广播") && !found.contains("北京新闻广播"));
		search.dismiss();

		// after the host's exit and a new start, a location fix still comes
		FMMethods fm = new FMMethods();
		// exit() followed by init() stands for the host closing and restarting the module; a
		// second fix must still be stored.
		fm.exit();
		fm.init();
		RuntimeEnvironment.getApplication().getSharedPreferences(LocationClient.SETTINGS_FILE,
				Context.MODE_PRIVATE).edit().putString("province", "江苏省").commit();
		fm.initAddress();
		FmTestSupport.idle();
		assertEquals("江苏", MessagePrefs.getInstance().getUserProvince());
	}

	/** Waits until the list (after its headers) shows the channels the app's loader gives for the category. */
	private static void waitForChannels(ListView list, int categoryId) throws Exception {
		// The expected list comes from the app's own loader, so the test follows the channel data
		// rather than fixed keys.
		List<RadioEntry> expected = new LocationChannelLoader(RuntimeEnvironment.getApplication())
				.loadChannelsByLocation(categoryId).getChannels();
		assertTrue(expected.size() > 1);
		int h = list.getHeaderViewsCount();
		FmTestSupport.waitUntil(() -> {
			// The count must match exactly, and at least one row beyond the headers must be laid
			// out, before keys are compared.
			if (list.getCount() != expected.size() + h || list.getChildCount() <= h) {
				return false;
			}
			for (int i = 0; i < expected.size(); i++) {
				if (((RadioEntry) list.getItemAtPosition(i + h)).getRadioKey() != expected.get(i).getRadioKey()) {
					return false;
				}
			}
			return true;
		});
		// Checks the first channel row's drawn name, which shows the adapter has been rendered and
		// not only filled.
		assertEquals(expected.get(0).getChannelName(), rowText(list, h, R.id.fm_near_channel_name));
	}

	private static String rowText(ListView list, int position, int id) {
		// Converts an adapter position into a child index, since children exist only for visible
		// rows.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id))
				.getText().toString();
	}
}
