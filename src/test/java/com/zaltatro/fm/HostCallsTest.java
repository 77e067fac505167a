package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.allpage.FmLocationChannelFragment;
import com.zaltatro.fm.allpage.FmProvinceFragment;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.db.dao.PlaylistDao;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.poll.PollManager;
import com.zaltatro.fm.poll.PollService;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.task.HostSpeedTester;
import com.zaltatro.fm.util.DeviceUtils;
import com.zaltatro.stub.server.FmStandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Polling, the calls FMMethods offers a host, statistics, stream hosts and the title bar. */
@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {

	private static final String SERVER = "http://127.0.0.1:18090";
	/**
	 * One host API object per test instance; each of its calls goes through the module's shared
	 * singletons, not through state of its own.
	 */
	private final FMMethods fm = new FMMethods();
	private ActivityController<FmLauncherActivity> controller;

	@Before
	public void launch() {
		// Playback state is static, so a channel left playing by an earlier test is stopped before
		// anything else runs.
		PlaybackServiceProxy.stop();
		// Logged in, so row taps and play calls go straight to playback without the sign-in prompt
		// that PlayTest exercises.
		LoginChecker.setLoggedIn(true);
		FmStandInServer.start();
		// setup() runs create, start and resume, and idle() then lets the work those steps post
		// run before a test looks at the screen.
		controller = Robolectric.buildActivity(FmLauncherActivity.class).setup();
		FmTestSupport.idle();
	}

	@Test
	public void alarmRunsPollServiceWhichBringsSongAndProgrammeOfPlayingChannel() throws Exception {
		// The poll service that FMMainFragment binds (it hands the service PollManager), started
		// as the alarm that FMMainFragment sets starts it, while a channel plays in front.
		PollService service = Robolectric.buildService(PollService.class).create().get();
		// The binding is registered before the second activity is built, so that activity's
		// FMMainFragment binds to this service instance.
		Application app = controller.get().getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PollService.class), service.onBind(null));
		FmLauncherActivity activity = Robolectric.buildActivity(FmLauncherActivity.class).setup().get();
		FmTestSupport.idle();
		// The alarm this start scheduled; its PendingIntent's saved intent is exactly what the
		// alarm would deliver to the service.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// A running task whose top activity is the launcher gives the "in front" state that the
		// comment above describes.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
		long key = playCurrent();
		// Read before polling: the server's on-air song may change during the wait, which is why
		// the check below accepts either this song or the one read afterwards.
		String before = songOnAir(key);
		// The first entry of the server's programme list for the playing key is the name the poll
		// should publish.
		String programme = new JSONObject(read("/program/list/" + key)).getJSONArray("data").getJSONObject(0)
				.getString("program_name");
		// the poll manager outlives a test in one JVM: its counter as a fresh start has it, and the
		// wait is for this poll's programme, not an earlier test's
		PollManager poll = PollManager.getInstance();
		ReflectionHelpers.setField(poll, "pollCounter", 0);
		// Delivers the alarm's intent by hand with start id 1, as the system would when the alarm
		// fires.
		service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
		FmTestSupport.waitUntil(() -> fm.getCurSongInfo() != null && programme.equals(fm.getCurProgramName()));
		String song = fm.getCurSongInfo();
		assertTrue(song, song.equals(before) || song.equals(songOnAir(key)));

		// a failed programme poll keeps the programme, and a failed song request does not
		// silence the channel: the next poll brings its song
		FmTestSupport.withReply("listen.fm.channel.default", 500, "", () -> {
			// While the server answers the named request with status 500 and an empty body, this
			// poll runs from counter 0 again, as the first poll did.
			ReflectionHelpers.setField(poll, "pollCounter", 0);
			poll.poll();
			return null;
		});
		assertEquals(programme, fm.getCurProgramName());
		// This poll runs after withReply has returned, so the server answers normally again.
		poll.poll();
		assertNotNull(fm.getCurSongInfo());
	}

	@Test
	public void hostCallsReturnOrChangeWhatTheyName() throws Exception {
		// Unpacks the bundled resources and reports whether the database is there; the second half
		// of this test shows it returning false when it is not.
		assertTrue(fm.UnzipResource());
		// Category 1's channels, in the order initData is expected to queue them.
		ArrayList<RadioEntry> first = RadioDao.getInstance().queryRadioList(1);
		// Waits until the playlist table can be queried, so the delete below is not overtaken by a
		// pending write.
		FmTestSupport.waitUntil(() -> PlaylistDao.getInstance().queryAll() != null);
		PlaylistDao.getInstance().delete(null, null); // a host starting afresh: nothing saved
		// Clearing the manager's cached entries makes initData rebuild the queue from the category
		// instead of from memory.
		ReflectionHelpers.setField(RadioPlaylistManager.getInstance(), "radioEntries", null);
		fm.initData(); // the first category, wrapped [last, ..., first]
		RadioEntry[] queue = fm.getChannelList();
		// The wrap adds two entries: with channels c0..c4 the queue is [c4, c0, c1, c2, c3, c4,
		// c0], which is length 7, ends on c0, and has its first real channel at index 1.
		assertEquals(first.size() + 2, queue.length);
		assertEquals(first.get(0).getRadioKey(), queue[queue.length - 1].getRadioKey());
		assertEquals(1, fm.getCurPlayIndex());
		// The queue is saved asynchronously; only once all n rows are stored does the second
		// initData load the saved playlist.
		FmTestSupport.waitUntil(() -> PlaylistDao.getInstance().queryAll() != null
				&& PlaylistDao.getInstance().queryAll().size() == first.size());
		// Saved index 2 is stored without the leading wrap entry, so the reloaded queue puts it at
		// index 3, on first.get(2).
		fm.putLastPlayIndex(2);
		fm.initData(); // the saved playlist at the saved index
		assertEquals(3, fm.getCurPlayIndex());
		assertEquals(first.get(2).getRadioKey(), fm.getCurPlayRadio().getRadioKey());

		RadioEntry radio = RadioDao.getInstance().queryRadioList(3).get(0);
		// Type 2 marks a recent-play row, the same type the query below filters on.
		radio.setType(2);
		radio.setTime(System.currentTimeMillis());
		// A positive result is taken as the id of the inserted row.
		assertTrue(fm.insertRecent(radio) > 0);
		// Exactly one row for this key and type shows that the insert did not duplicate an
		// existing recent row.
		assertEquals(1, RadioDbHelper.getInstance().query("key = ? AND type = ?",
				new String[] { String.valueOf(radio.getRadioKey()), "2" }, null).size());
		fm.setCollect(radio, true, 0);
		assertTrue(fm.isCollect(radio.getRadioKey()));
		fm.setCollect(radio, false, 0);
		assertFalse(fm.isCollect(radio.getRadioKey()));
		assertEquals(SERVER + "/live2/channel3/", fm.getBackUpChannelUrl());

		// Records are appended in arrival order, so counting them first lets newRecord search only
		// what this report adds.
		int seen = records().length();
		// The URL has the same shape as a played stream: host, key, then segment.
		fm.reportPerformance(SERVER + "/live/channel3/901/24.m3u8", 1.5f, "E");
		FmTestSupport.waitUntil(() -> newRecord(seen, "/stats/performance", "event", "E") != null);

		// a downloaded bundle without the database unpacks, yet unzipping is not reported done
		File bundle = new File(DeviceUtils.getSourceZipPath(controller.get()));
		// A bundle at the download path holding only an empty hosts.json entry, with no database
		// in it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
			zip.putNextEntry(new ZipEntry("files/hosts.json"));
		}
		// The database is removed, so only the bundle could supply it; since it does not, the call
		// returns false.
		new File(DeviceUtils.getResourceDbPath(controller.get())).delete();
		assertFalse(fm.UnzipResource());
		// With the downloaded bundle gone, unzipping succeeds again, so the database is restored
		// for later tests.
		bundle.delete();
		assertTrue(fm.UnzipResource());
	}

	/** A row action's KPI report (the more button: stype 7) reaches the statistics server. */
	@Test
	public void rowActionKpiReachesServerRecord() throws Exception {
		// Position 0 of this list is a header and channel rows start at 1, hence the wait for more
		// than two children.
		ListView near = (ListView) controller.get().findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> near.getChildCount() > 2);
		// Counted before the click, so an older KPI record with stype 7 cannot satisfy the wait.
		int seen = records().length();
		near.getChildAt(1).findViewById(R.id.fm_near_more_btn_view).performClick();
		FmTestSupport.waitUntil(() -> newRecord(seen, "/stats/kpi", "stype", "7") != null);
	}

	/** hosts.json comes with the bundle; the next main screen start reads it into the DNS list. */
	@Test
	public void bundleHostsReachDnsListAndStreamUrl() throws Exception {
		File hosts = new File(DeviceUtils.getFilesDirPath(controller.get()) + "hosts.json");
		// hosts.json is written when the launch unpacks the bundle, which may finish after setup
		// returns.
		FmTestSupport.waitUntil(() -> hosts.isFile());
		Context app = controller.get().getApplicationContext();
		// Gives the app a connected Wi-Fi network for the next main screen start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// A one-entry list, so the later wait for two entries can only pass once the list is
		// replaced from hosts.json.
		UrlPrefs.getInstance().setDnsList(UrlPrefs.getInstance().getPlayUrl());
		FmTestSupport.launch();
		FmTestSupport.waitUntil(() -> fm.getDNSList().length == 2);
		List<String> dns = Arrays.asList(fm.getDNSList());
		assertTrue(dns.toString(), dns.contains(SERVER + "/live/channel3/") && dns.contains(SERVER + "/live2/channel3/"));
		RadioEntry current = fm.getChannelList()[fm.getCurPlayIndex()];
		// Stream URLs are the first DNS host plus the key plus a segment, as in
		// SERVER/live/channel3/901/24.m3u8.
		assertTrue(current.getStreamUrl().startsWith(dns.get(0) + current.getRadioKey() + "/"));
		// a host that cannot be reached ranks after a reachable one
		HostSpeedTester tester = new HostSpeedTester(app);
		// Nothing answers on loopback port 1, so its measured value must exceed that of the
		// running server.
		assertTrue(tester.measure("http://127.0.0.1:1/live") > tester.measure(SERVER + "/live"));
	}

	@Test
	public void titleBarBackCategoryPopupAndMenuExit() throws Exception {
		FmLauncherActivity activity = controller.get();
		// This button opens the province list; its back button must return to the main fragment.
		activity.findViewById(R.id.fm_common_title_change_image).performClick();
		FmTestSupport.idle();
		assertTrue(activity.getTopFragment() instanceof FmProvinceFragment);
		activity.getTopFragment().getView().findViewById(R.id.fm_common_title_back_image).performClick();
		FmTestSupport.idle();
		assertTrue(activity.getTopFragment() instanceof FMMainFragment);

		assertTrue(activity.findViewById(R.id.fm_common_title_category).isShown());
		activity.findViewById(R.id.fm_common_title_category).performClick();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ListView categories = (ListView) popup.getContentView().findViewById(R.id.fm_widget_category_list);
		// Item 0 is tapped directly; the popup must then close and the first category's channel
		// page open.
		categories.performItemClick(null, 0, 0);
		FmTestSupport.idle();
		assertFalse(popup.isShowing());
		assertTrue(activity.getTopFragment() instanceof FmLocationChannelFragment);
		TextView title = (TextView) activity.getTopFragment().getView().findViewById(R.id.fm_common_title_txt);
		// The title is the category's name with a fixed suffix added.
		assertEquals(((Category) categories.getAdapter().getItem(0)).getName() + "台", title.getText().toString());
		activity.getTopFragment().getView().findViewById(R.id.fm_common_title_back_image).performClick();
		FmTestSupport.idle();

		// Playing first, so the exit below has something to stop.
		playCurrent();
		activity.findViewById(R.id.fm_common_title_menu).performClick();
		// A RoboMenu filled by the activity's own onCreateOptionsMenu; its first item is the exit
		// entry.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("退出", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
		// Destroying the activity after exit must leave the service neither playing nor buffering.
		controller.pause().stop().destroy();
		FmTestSupport.idle();
		assertFalse(PlaybackServiceProxy.isPlaying() || PlaybackServiceProxy.isBuffering());
	}

	/** Plays the queue's current channel through the playback service; returns its key. */
	private long playCurrent() throws Exception {
		// The current entry is the one PlaybackServiceProxy.play() starts, since no channel is
		// passed to it.
		RadioEntry current = fm.getChannelList()[fm.getCurPlayIndex()];
		// ShadowMediaPlayer only opens data sources it has media info for: here a 600000 ms (ten
		// minute) duration and no preparation delay, so isPlaying becomes true at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(current.getStreamUrl()),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		PlaybackServiceProxy.play();
		FmTestSupport.waitUntil(() -> PlaybackServiceProxy.isPlaying());
		return current.getRadioKey();
	}

	/**
	 * Formats the first entry of the server's song list as "songname - singer", the form
	 * getCurSongInfo is compared in.
	 */
	private static String songOnAir(long key) throws Exception {
		JSONObject s = new JSONObject(read("/fm/v7/soundhound_list/" + key)).getJSONArray("data").getJSONObject(0);
		return s.getString("songname") + " - " + s.getString("singer");
	}

	private static JSONArray records() throws Exception {
		return new JSONArray(read("/stats/records"));
	}

	/**
	 * Scans from index seen and returns the first record whose path and chosen parameter match;
	 * optString yields "" for an absent parameter, and the result is null when nothing matches.
	 */
	private static JSONObject newRecord(int seen, String path, String param, String value) throws Exception {
		JSONArray all = records();
		for (int i = seen; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			if (path.equals(r.getString("path")) && value.equals(r.getJSONObject("params").optString(param))) {
				return r;
			}
		}
		return null;
	}

	private static String read(String path) throws Exception {
		// The \A delimiter makes next() return the whole body; Scanner throws
		// NoSuchElementException when the body is empty.
		try (Scanner in = new Scanner(new URL(SERVER + path).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}
}
