/*
 * Shows the broadcast schedule of one radio channel in a list and keeps the program now on air
 * highlighted. A load runs as MSG_LOAD_PROGRAMS on the workerHandler inherited from the base
 * class. It fetches the channel info and parses it into programs and the parallel start-minute
 * array timeMinutes, then posts one of the show messages to uiHandler. handleUiMessage switches
 * among the list, empty, refresh and loading panels and hands the list to ProgramListAdapter with
 * the index from currentProgramIndex. A time-tick receiver, registered in onResume and
 * unregistered in onPause, moves that highlight as the minutes pass.
 */
package com.zaltatro.fm.program;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.radio.ChannelInfoFetcher;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.entry.ProgramEntry;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramFragment extends FmBaseWorkerFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private FragmentActivity activity;

	private View container;
	private ImageButton backButton;
	private ImageButton menuButton;

	private ListView listView;
	private LinearLayout emptyLayout;
	private LinearLayout refreshLayout;
	private LinearLayout loadingLayout;
	private ImageView refreshImg;

	private TextView titleView;

	/**
	 * MSG_LOAD_PROGRAMS is sent only to workerHandler. The other codes are sent to uiHandler and
	 * handled in handleUiMessage.
	 */
	private final int MSG_LOAD_PROGRAMS = 65537;
	private final int MSG_SHOW_PROGRAMS = 65538;
	private final int MSG_SHOW_EMPTY = 65539;
	private final int MSG_SHOW_ERROR = 65540;
	/**
	 * Has the same value as MSG_REFRESH_SELECTION, so a tick posted by the receiver is handled by
	 * that case of handleUiMessage and redraws the highlight.
	 */
	private final int MSG_TIME_TICK = 65541;
	private final int MSG_REFRESH_SELECTION = 65541;

	/**
	 * The channel whose schedule is fetched. It stays 0 when no arguments were passed, and a load
	 * then shows the empty view.
	 */
	private long channelKey;
	private String radioName;

	private ProgramListAdapter adapter;

	/**
	 * Start of each parsed program in minutes after midnight, index for index with programs. It
	 * stays null until a list with entries has been parsed.
	 */
	private int[] timeMinutes = null;
	private FragmentTimeTickReceiver timeTickReceiver = null;

	private final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
			KeyEvent.KEYCODE_BACK);

	/**
	 * Set when the fragment became visible before its views and adapter existed, so that
	 * onActivityCreated starts the load once.
	 */
	private boolean pendingRefresh;

	/**
	 * Replaced by parseProgramList while handling the worker message, and read in handleUiMessage
	 * when MSG_SHOW_PROGRAMS arrives.
	 */
	private ArrayList<ProgramEntry> programs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			radioName = getArguments().getString("radioName");
			channelKey = getArguments().getLong("radioKey");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_fragment_program, container,
				false);
		this.container = view.findViewById(R.id.fm_program_container);

		listView = (ListView) view.findViewById(R.id.fm_program_list_view);
		listView.setOnItemClickListener(this);

		emptyLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_list_empty);
		refreshLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_refresh_layout);
		refreshImg = (ImageView) view.findViewById(R.id.fm_refresh_img);
		refreshImg.setOnClickListener(this);

		loadingLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_loading_layout);

		backButton = (ImageButton) view
				.findViewById(R.id.fm_common_title_back_image);
		titleView = (TextView) view.findViewById(R.id.fm_common_title_txt);
		menuButton = (ImageButton) view.findViewById(R.id.fm_common_title_menu);
		menuButton.setOnClickListener(this);

		backButton.setOnClickListener(this);

		if (!TextUtils.isEmpty(radioName)) {
			titleView.setText(radioName);
		} else {
			titleView.setText("节目单");
		}
		return view;
	}

	/**
	 * 加载完Activity, fragment所属的view都被创建
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		// The adapter is built here because the activity, which supplies its inflater, is first
		// fetched in this method. The loading panel stays until a load posts an answer.
		adapter = new ProgramListAdapter(activity);
		listView.setAdapter(adapter);
		showLoading();
		if (pendingRefresh && this.workerHandler != null) {
			pendingRefresh = false;
			this.workerHandler.sendEmptyMessage(MSG_LOAD_PROGRAMS);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 在fragment显示状态变化的时候判断是否加载网络数据
		if (isVisibleToUser && this.workerHandler != null && activity != null) {
			this.workerHandler.sendEmptyMessage(MSG_LOAD_PROGRAMS);
		} else if (isVisibleToUser) {
			// Before the views exist the load waits for onActivityCreated.
			pendingRefresh = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// One receiver object is created and reused; each resume registers it again, and the
		// matching pause unregisters it.
		if (timeTickReceiver == null) {
			timeTickReceiver = new FragmentTimeTickReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		activity.registerReceiver(timeTickReceiver, filter);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void handleWorkerMessage(Message msg) {
		// Runs for messages sent to workerHandler. Without network the error view shows at once,
		// and a zero channelKey or a null response shows the empty view. An exception that
		// parseProgramList does not catch itself, such as a ClassCastException on a non-object
		// array item, reaches the catch below and shows the error view.
		switch (msg.what) {
		case MSG_LOAD_PROGRAMS:
			if (!NetworkUtil.isNetworkAvailable(activity)) {
				this.uiHandler.sendEmptyMessage(MSG_SHOW_ERROR);
				break;
			}
			ChannelInfoFetcher fetcher = new ChannelInfoFetcher();
			try {
				if (channelKey != 0) {
					String programString = fetcher
							.fetchChannelInfo(channelKey);
					if (programString != null) {
						parseProgramList(programString);
					} else {
						this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
					}
				} else {
					this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
				}
			} catch (Exception e) {
				this.uiHandler.sendEmptyMessage(MSG_SHOW_ERROR);
			}
			break;
		}
	}

	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		// The highlight and the scroll follow the program on air. With index -1, which means
		// before the first start or no times, no row matches the highlight and the list keeps its
		// scroll position.
		case MSG_SHOW_PROGRAMS:
			adapter.setPrograms(programs);
			adapter.setSelectedPosition(currentProgramIndex());
			adapter.notifyDataSetChanged();
			if (currentProgramIndex() >= 0) {
				listView.setSelection(currentProgramIndex());
			}
			showList();
			break;
		case MSG_SHOW_EMPTY:
			showEmpty();
			break;
		case MSG_SHOW_ERROR:
			showError();
			break;
		// Also reached by MSG_TIME_TICK, which has the same value. Only the highlight moves;
		// nothing is fetched again.
		case MSG_REFRESH_SELECTION:
			adapter.setSelectedPosition(currentProgramIndex());
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timeTickReceiver != null) {
			activity.unregisterReceiver(timeTickReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.fm_refresh_img) {
			showLoading();
			if (this.workerHandler != null) {
				// Queued loads are dropped first, so repeated taps leave at most one load waiting.
				this.workerHandler.removeMessages(MSG_LOAD_PROGRAMS);
				this.workerHandler.sendEmptyMessage(MSG_LOAD_PROGRAMS);
			}
		}
		if (viewId == R.id.fm_common_title_back_image) {
			finish(true);
		} else if (viewId == R.id.fm_common_title_menu) {
			showMenu(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * The response is used only when its channel_key equals channelKey. With state_code 1 and a
	 * non-empty program_list the list is shown; state_code 0 or an empty program_list shows the
	 * empty view, and any other code the error view. Malformed JSON shows the empty view, not
	 * the error view.
	 */
	private void parseProgramList(String programString) {
		try {
			if (StringUtil.isEmpty(programString)
					|| programString == null) {
				// 空节目单
				this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
				return;
			}
			JSONObject result = new JSONObject(programString);
			// A missing channel_key, state_code or program_list throws JSONException and so shows
			// the empty view, whatever state_code says. A channel_key that differs from channelKey
			// posts no message, so the panel already shown stays, for example the loading panel.
			int responseChannelKey = result.getInt("channel_key");
			int stateCode = result.getInt("state_code");
			JSONArray jsonArray = result.getJSONArray("program_list");
			if (responseChannelKey == channelKey && stateCode == 1) {
				int length = jsonArray.length();
				if (length > 0) {

					// A new list each time; the adapter's setPrograms clears the old one, unless
					// two shows hand it the same list.
					programs = new ArrayList<ProgramEntry>();
					ArrayList<Integer> timeList = new ArrayList<Integer>();

					for (int i = 0; i < length; i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						ProgramEntry programEntry = new ProgramEntry();
						programEntry.setChannelKey(responseChannelKey);
						String time = json.getString("program_time");
						programEntry.setProgramTime(time);
						programEntry.setProgramName(json.getString("program_name"));
						try {
							// An "HH:MM" start becomes minutes after midnight, for example "08:30"
							// gives 8*60+30 = 510. An entry with no colon or with a non-numeric
							// part is left out of both programs and timeList, which keeps their
							// indexes aligned.
							int colonIndex = time.indexOf(":");
							if (colonIndex != -1) {
								int hour = Integer.valueOf(time.substring(0,
										colonIndex));
								int min = Integer.valueOf(time
										.substring(colonIndex + 1));
								timeList.add(hour * 60 + min);
								programs.add(programEntry);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					// Copies the boxed times into the int array read by currentProgramIndex and
					// the tick receiver.
					timeMinutes = new int[timeList.size()];
					int size = timeMinutes.length;
					for (int i = 0; i < size; i++) {
						timeMinutes[i] = timeList.get(i);
					}

					// 等待一下这个fragment第一次启动
					waitForFragmentFirstStart();
					this.uiHandler.sendEmptyMessage(MSG_SHOW_PROGRAMS);
				} else {
					this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
				}
			} else if (responseChannelKey == channelKey && stateCode == 0) {
				this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
			} else if (responseChannelKey == channelKey) {
				this.uiHandler.sendEmptyMessage(MSG_SHOW_ERROR);
			}
		} catch (JSONException e) {
			this.uiHandler.sendEmptyMessage(MSG_SHOW_EMPTY);
		}
	}

	/**
	 * Each of the four show methods makes exactly one of the list, empty, refresh and loading
	 * panels visible and hides the other three.
	 */
	private void showList() {
		listView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	private void showEmpty() {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	private void showError() {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
	}

	private void showLoading() {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Local clock time in minutes since midnight, from 0 to 1439; for example 14:05 gives 845.
	 */
	private int currentTimeMinutes() {
		Calendar c = Calendar.getInstance();
		int hourSystem = c.get(Calendar.HOUR_OF_DAY);
		int minSystem = c.get(Calendar.MINUTE);
		return hourSystem * 60 + minSystem;
	}

	/**
	 * With ascending starts, returns the index of the last program that started at or before now,
	 * or -1 before the first start or with no times. With starts [360, 480, 600] and now 500, the
	 * first later start is at index 2, giving 1. Now 300 gives -1 through the first-start check.
	 * Now 700 never breaks the loop and gets 2 from the last-start check.
	 */
	private int currentProgramIndex() {
		int systemTime = currentTimeMinutes();
		if (timeMinutes == null) {
			return -1;
		} else {
			int length = timeMinutes.length;
			int index = -1;
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					if (timeMinutes[i] > systemTime) {
						index = i - 1;
						break;
					}
				}
				if (systemTime < timeMinutes[0]) {
					index = -1;
				} else if (systemTime >= timeMinutes[length - 1]) {
					index = length - 1;
				}
			}
			return index;
		}
	}

	private class FragmentTimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posts only once a schedule with at least one time exists, so ticks before the first
			// successful load do nothing.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				if (timeMinutes != null && timeMinutes.length > 0) {
					uiHandler.sendEmptyMessage(MSG_TIME_TICK);
				}
			}
		}
	}

}
