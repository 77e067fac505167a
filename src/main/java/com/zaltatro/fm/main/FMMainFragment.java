/*
 * Hosts the main radio screen: a title bar with action buttons over a three-page ViewPager (near,
 * all and mine pages) kept in step with a tab indicator. When the activity is created it starts a
 * background thread that reads hosts.json, ranks the song-info hosts by measured speed on wifi and
 * stores them in UrlPrefs. It also registers a song-info broadcast receiver, binds the poll
 * service and starts playback-indicator and resource-download work. onCreateView must run first,
 * because onActivityCreated builds the play adapter from the tab indicator that initViews finds.
 * onDestroyView undoes the binding and receivers before it clears the shared static activity.
 */
package com.zaltatro.fm.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.fm.allpage.FmAllFragment;
import com.zaltatro.fm.allpage.FmProvinceFragment;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.download.DownloadResTask;
import com.zaltatro.fm.framework.component.base.ViewPagerAdapter;
import com.zaltatro.fm.mycenter.MyFragment;
import com.zaltatro.fm.nearpage.FmNearFragment;
import com.zaltatro.fm.play.adapter.PlayIndicatorAdapter;
import com.zaltatro.fm.poll.PollManager;
import com.zaltatro.fm.poll.PollService;
import com.zaltatro.fm.poll.PollAlarm;
import com.zaltatro.fm.popup.CategoryPopupWindow;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.task.HostSpeedRecorder;
import com.zaltatro.fm.task.HostSpeedTester;
import com.zaltatro.fm.util.DeviceUtils;
import com.zaltatro.fm.views.CircleFlowIndicator;
import com.zaltatro.fm.views.ShadowLinerLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMMainFragment extends AbsFrameworkFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private com.zaltatro.fm.framework.component.base.ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Static so other classes can reach the current activity and fragment; set in
	 * onActivityCreated, refreshed in onResume, and the activity reference is cleared in
	 * onDestroyView.
	 */
	public static FragmentActivity activity;
	public static FMMainFragment instance;

	private ShadowLinerLayout rootLayout;
	private CircleFlowIndicator flowIndicator;
	private CategoryPopupWindow categoryPopup;
	private View titleView;

	private ImageButton backButton;
	private ImageButton changeButton;
	private ImageButton categoryButton;
	private ImageButton menuButton;
	private TextView titleText;

	private TabPageIndicator tabIndicator;

	private FmNearFragment nearFragment;
	public static MyFragment myFragment = null;
	private com.zaltatro.fm.allpage.FmAllFragment allFragment;
	/**
	 * 标题 title
	 */
	private ArrayList<Integer> tabTitles = null;

	PollManager pollManager = null;
	private boolean serviceBound = false;
	/**
	 * Passed unchanged to PollAlarm.startPolling along with pollEnabled.
	 */
	private final int pollInterval = 15;
	private final boolean pollEnabled = false;
	private PlayIndicatorAdapter playAdapter = null;
	private BroadcastReceiver receiver;
	/**
	 * Cleared and set by the framework pause and resume callbacks; song-info broadcasts are acted
	 * on only while it is true.
	 */
	private Boolean isResumed = true;
	/**
	 * Index of the selected page, written by both onPageSelected and the tab listener, which
	 * compares it with a tapped tab to tell a reselect from a switch.
	 */
	private int currentPosition = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity must be stored before the calls below, since the host refresh thread,
		// receiver registration and service binding all use the static field.
		activity = getActivity();
		instance = this;
		refreshSongInfoHosts();
		registerReceivers();
		bindPollService();
		playAdapter = new PlayIndicatorAdapter(activity, tabIndicator);
		DownloadResTask downloadResTask = new DownloadResTask(activity);
		downloadResTask.execute();
		// Sends event code 1 on every creation; code 6 is sent only while the new-user flag is
		// set, and clearing the flag right after keeps it to a single report.
		KpiReporter.getInstance(getActivity()).report(1, 0, 0, 0, 0);
		if (MessagePrefs.getInstance().isNewUserForKpi()) {
			KpiReporter.getInstance(getActivity()).report(6, 0, 0, 0, 0);
			MessagePrefs.getInstance().setNewUserForKpi(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fm_activity_main, null);
		initViews(view);
		return view;
	}

	@Override
	public void onFragmentFirstStart() {
		super.onFragmentFirstStart();
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		isResumed = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with start in onResume; playAdapter exists by then because onActivityCreated runs
		// before the first onResume.
		playAdapter.stop();
	}

	@Override
	public void onFragmentRestart() {
		super.onFragmentRestart();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		isResumed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = getActivity();
		playAdapter.start();
	}

	@Override
	public void onFragmentStop() {
		super.onFragmentStop();
	}

	public View getTitleView() {
		return titleView;
	}

	public View getRootLayout() {
		return rootLayout;
	}

	private void initViews(View view) {
		titleView = view.findViewById(R.id.fm_common_title);
		titleText = (TextView) view.findViewById(R.id.fm_common_title_txt);
		backButton = (ImageButton) view
				.findViewById(R.id.fm_common_title_back_image);
		changeButton = (ImageButton) view
				.findViewById(R.id.fm_common_title_change_image);
		categoryButton = (ImageButton) view
				.findViewById(R.id.fm_common_title_category);
		menuButton = (ImageButton) view.findViewById(R.id.fm_common_title_menu);
		titleText.setText("收音机");

		backButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

		viewPager = (com.zaltatro.fm.framework.component.base.ViewPager) view
				.findViewById(R.id.fm_mPager);
		// With three pages, a limit of 2 keeps both other pages alive from any page, so switching
		// tabs does not rebuild fragments.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setScanScroll(true);

		myFragment = new MyFragment();
		nearFragment = new FmNearFragment();
		String curCity = MessagePrefs.getInstance().getProvince();
		// When no province is saved, or no Category matches it, the near page falls back to a
		// fixed default province with a locally built Category.
		if (TextUtils.isEmpty(curCity)) {
			curCity = "北京";
		}
		Category cat = CategoryDao.getInstance().getCategoryByProvince(curCity);
		if (cat == null) {
			cat = new Category();
			cat.setName("北京");
			cat.setType(7);
		}
		nearFragment.setCategory(cat);
		allFragment = new com.zaltatro.fm.allpage.FmAllFragment();

		// Tab titles and the fragments list below must stay in the same order, because tab index
		// and page index are used interchangeably in onPageSelected and the tab listener.
		tabTitles = new ArrayList<Integer>();
		tabTitles.add(R.string.fm_near_title_text);
		tabTitles.add(R.string.fm_all_title_text);
		tabTitles.add(R.string.fm_mine_title_text);
		tabIndicator = (TabPageIndicator) view
				.findViewById(R.id.fm_main_radio);
		tabIndicator.setTabArrays(tabTitles);
		tabIndicator.setOnTabSelectedListener(tabSelectedListener);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(nearFragment);
		fragments.add(allFragment);
		fragments.add(myFragment);
		pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fragments);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		changeButton.setVisibility(View.VISIBLE);

		rootLayout = (ShadowLinerLayout) view.findViewById(R.id.fm_root);
		flowIndicator = (CircleFlowIndicator) view
				.findViewById(R.id.fm_indicator);
		viewPager.setFlowIndicator(flowIndicator);
		// Selecting page 0 here only fixes the start position; the change button for page 0 was
		// already made visible above.
		viewPager.setCurrentItem(0);


	}

	private void bindPollService() {
		pollManager = PollManager.getInstance();
		// The same PollService class is stopped by unbindPollService at teardown.
		Intent intent = new Intent(activity, PollService.class);
		intent.setAction("com.zaltatro.fm.service.PollingService");
		PollAlarm.startPolling(activity, pollInterval, pollEnabled);
		// 绑定服务; a bind still waiting for its connection is undone at unbind too
		serviceBound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called from onDestroyView while activity is still set; the alarm is cancelled and the
	 * service stopped even when no binding was made.
	 */
	private void unbindPollService() {
		// Unbinding happens once bindService has succeeded, connected or not. Any exception from
		// unbindService is ignored so that teardown continues.
		if (serviceBound) {
			// 解除绑定
			try {
				activity.unbindService(serviceConnection);
			} catch (Exception e) {
			}
		}
		PollAlarm.cancelPolling(activity);
		Intent intent = new Intent(activity, PollService.class);
		activity.stopService(intent);
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.fm.notification.music");
		filter.addAction("com.zaltatro.fm.msg.refresh.song.info");
		activity.registerReceiver(songInfoReceiver, filter);
	}

	private void unregisterReceivers() {
		// Each receiver is unregistered only when non-null; songInfoReceiver is always set because
		// it is a final field initialised at construction.
		if (songInfoReceiver != null) {
			activity.unregisterReceiver(songInfoReceiver);
		}

		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
	}

	/**
	 * PageChangeListener ViewPager滑动监听
	 *
	 */

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		// Keeps the tab indicator in step when the page changes by swipe as well as by tap.
		tabIndicator.setCurrentItem(position);
		switch (position) {
		case 0:
			// Only page 0 shows the change button; the category button stays hidden on every page.
			changeButton.setVisibility(View.VISIBLE);
			categoryButton.setVisibility(View.GONE);
			if (nearFragment != null) {
				// Called on each selection of page 0; what gets reloaded is decided inside the
				// near fragment.
				nearFragment.reloadIfNeeded();
			}
			break;
		case 1:
			changeButton.setVisibility(View.GONE);
			categoryButton.setVisibility(View.GONE);
			if (allFragment != null) {
				allFragment.reloadIfEmpty();
			}
			break;
		case 2:
			changeButton.setVisibility(View.GONE);
			categoryButton.setVisibility(View.GONE);

			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fm_common_title_back_image) {
			finish(true);
		} else if (id == R.id.fm_common_title_change_image) {
			// Opening the province picker needs online mode; offline, a tip is shown and nothing
			// opens.
			if (!CommonSettings.isOnlineMode()) {
				AppUtils.showOfflineTip(getActivity());
				return;
			}
			startFragment(FmProvinceFragment.class, null);
		} else if (id == R.id.fm_common_title_category) {
			// A new popup is created on each tap and dropped below the title bar.
			categoryPopup = CategoryPopupWindow.create(activity);
			categoryPopup.showAsDropDown(titleView, 0, 0);
		} else if (id == R.id.fm_common_title_menu) {
			showMenu(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.log("life", "onDestroy " + this.getClass().getName());
		// The page index is saved first, while viewPager still exists, then unbind and unregister
		// run before the activity reference is cleared, since both need it.
		MessagePrefs.getInstance()
				.setLastPage(viewPager.getCurrentItem());
		unbindPollService();
		unregisterReceivers();
		activity = null;
	}

	/**
	 * serviceBound is set by bindService's result and by these callbacks.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// pollManager is already assigned in bindPollService before bindService is called, so
			// the binder gets a non-null callback.
			serviceBound = true;
			PollService.PollBinder binder = (PollService.PollBinder) service;
			if (binder != null)
				binder.setCallback(pollManager);
		}
	};

	private final BroadcastReceiver songInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaltatro.fm.notification.music".equals(action)) {
				intent.getIntExtra("cmd", -1);
			} else if ("com.zaltatro.fm.msg.refresh.song.info"
					.equals(action)) {
				// Refreshes only while resumed and only the visible list page; page 2 is left
				// untouched.
				if (isResumed) {
					if (viewPager.getCurrentItem() == 0) {
						nearFragment.refreshVisibleSongs();
					} else if (viewPager.getCurrentItem() == 1) {
						allFragment.loadVisibleSongs();
					}
				}
			}

		}
	};

	/**
	 * tabIndicator点击操作
	 */
	private final TabPageIndicator.OnTabSelectedListener tabSelectedListener = new TabPageIndicator.OnTabSelectedListener() {

		@Override
		public void onTabSelected(int position) {
			// Tapping the tab of the current page scrolls that page to its top instead of
			// switching.
			if (currentPosition == position) {
				if (position == 0) {
					if (nearFragment != null)
						nearFragment.scrollToTop();
				} else if (position == 1) {
					if (allFragment != null)
						allFragment.scrollToTop();
				} else if (position == 2) {
					if (myFragment != null)
						myFragment.scrollToTop();
				}
			} else {
				if (position == 0) {
					viewPager.setCurrentItem(0);

				} else if (position == 1) {
					viewPager.setCurrentItem(1);

				} else if (position == 2) {
					viewPager.setCurrentItem(2);

				}
				// Set here as well as in onPageSelected; event code 7 is reported only on an
				// actual switch.
				currentPosition = position;
				KpiReporter.getInstance(getActivity()).report(7, 0, 0, 0, 0);
			}
		}

	};

	private void refreshSongInfoHosts() {
		// Runs off the main thread because it reads a file and, on wifi, measures each host.
		new Thread() {

			@Override
			public void run() {
				InputStream inputStream = FileUtil.openInputStream(DeviceUtils.getFilesDirPath(activity)
						+ "hosts.json");
				// Starts empty so that if reading or parsing fails, both host loops below run zero
				// times and the DNS list is left as it was.
				JSONArray array = new JSONArray();
				try {
					String songInfoHosts = new String(FileUtil.readBytes(inputStream));
					JSONObject json = new JSONObject(songInfoHosts);
					// getString throws when a key is missing; keys read before the failure stay
					// stored, later ones are skipped, and array stays empty unless "hosts" was
					// parsed.
					String defHost = json.getString("default");
					UrlPrefs.getInstance().setPlayUrl(
							defHost);
					String bakHost = json.getString("backup");
					UrlPrefs.getInstance().setBackupPlayUrl(bakHost);
					array = json.getJSONArray("hosts");
				} catch (Exception e) {
					e.printStackTrace();
				}
				StringBuffer hosts = new StringBuffer();
				if (NetworkUtil
						.getNetworkType(activity).equals("wifi")) {
					HostSpeedTester speedTester = null;
					// The TreeMap orders hosts by ascending time, so the fastest host comes first
					// in the list. A host whose time is already taken goes just after the earlier
					// one, so no host is lost.
					Map<Long, String> songInfoTime = new TreeMap<Long, String>();
					// 速度测试
					for (int i = 0; i < array.length(); i++) {
						try {
							speedTester = new HostSpeedTester(
									activity);
							long time = speedTester.measure(array.get(i).toString());
							// A measured time of 0 is replaced by a random value from 0 up to
							// 100000, which puts that host at a random place in the ranking.
							if (time == 0) {
								time = (long) (Math.random() * 100000);
							}
							// Example: times 120, 120 and 80 give keys 120, 121 and 80, and the
							// list comes out in the order 80, 120, 121.
							long rank = time;
							while (songInfoTime.containsKey(rank)) rank++;
							songInfoTime.put(rank, array.get(i).toString());
							// The recorder stores the measured time, not the adjusted rank key.
							if (array.get(i) != null && activity != null)
								new HostSpeedRecorder(
										activity).save(
										array.get(i).toString(), time);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Set<Long> set = songInfoTime.keySet();
					Iterator<Long> it = set.iterator();
					while (it.hasNext()) {
						Long time = it.next();
						LogUtil.log("xhc",
								"测试速度" + time + "  " + songInfoTime.get(time));
						// Each host gets the /channel3/ suffix and a trailing space as separator,
						// such as "a/channel3/ b/channel3/ ".
						hosts.append(songInfoTime.get(time)).append("/channel3/")
								.append(" ");
					}
				} else {
					// Off wifi no measuring is done and hosts keep the order they have in the
					// file.
					for (int i = 0; i < array.length(); i++) {
						try {
							hosts.append(array.get(i).toString())
									.append("/channel3/").append(" ");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (hosts.length() > 0) {
					// Dropping the last character removes the trailing separator space; with no
					// hosts, the stored list is not overwritten.
					UrlPrefs.getInstance().setDnsList(hosts.substring(0, hosts.length() - 1));
				}

			}

		}.start();
	}

	@Override
	protected void onSkinColorChanged() {
		super.onSkinColorChanged();
		// Skin changes can arrive before initViews has found the indicator, hence the null check.
		if (tabIndicator != null) {
			tabIndicator.updateSkinColor(activity);
		}
	}

}
