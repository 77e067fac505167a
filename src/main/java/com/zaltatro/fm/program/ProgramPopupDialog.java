/*
 * Shows the schedule of one radio channel in a dialog anchored to the bottom right, without
 * dimming the window behind it. Building the content starts a load at once. A new thread checks
 * the network, fetches the channel info and parses it into programs and the parallel start-minute
 * array timeMinutes, then posts a show message to handler. handler switches among four panels and
 * hands the list to ProgramPopupAdapter. show registers a time-tick receiver whose message moves
 * the highlight to the program on air, and dismiss unregisters it.
 */
package com.zaltatro.fm.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.radio.ChannelInfoFetcher;
import com.zaltatro.fm.entry.ProgramEntry;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramPopupDialog extends Dialog implements View.OnClickListener {

	private View view;
	private View container;

	private ListView listView;
	private LinearLayout emptyLayout;
	private LinearLayout refreshLayout;
	private LinearLayout loadingLayout;

	private ProgramPopupAdapter adapter;

	private TextView titleView;

	private final int MSG_LOAD_PROGRAMS = 65537;
	private final int MSG_SHOW_PROGRAMS = 65538;
	private final int MSG_SHOW_EMPTY = 65539;
	private final int MSG_SHOW_ERROR = 65540;
	/**
	 * Has the same value as MSG_REFRESH_SELECTION, so a tick is handled by that case and only
	 * moves the highlight.
	 */
	private final int MSG_TIME_TICK = 65541;
	private final int MSG_REFRESH_SELECTION = 65541;

	private Activity context;
	private RadioEntry entry;

	private long channelKey;

	/**
	 * Start minutes after midnight, index for index with programs. It stays null until a list with
	 * entries has been parsed.
	 */
	private int[] timeMinutes = null;
	private DialogTimeTickReceiver timeTickReceiver = null;

	/**
	 * Replaced with a fully filled list by the loading thread, and read by handler on
	 * MSG_SHOW_PROGRAMS.
	 */
	private ArrayList<ProgramEntry> programs;

	public ProgramPopupDialog(Activity context, RadioEntry radioEntry) {
		super(context, R.style.fm_PopMenu);
		// context and channelKey must be set before inflateContent. bindViews builds the adapter
		// from context, and the thread started by loadPrograms reads both fields.
		this.context = context;
		this.entry = radioEntry;

		channelKey = entry.getRadioKey();

		// handler already exists here, because field initializers run after the super call and
		// before the rest of the constructor body.
		inflateContent(context);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		lp.windowAnimations = R.style.PlayerQueueListAnimation;
		this.getWindow().setAttributes(lp);

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		this.setCanceledOnTouchOutside(true);// 点击窗口外部时关闭dialog
	}

	private void inflateContent(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.fm_play_page_program, null);
		bindViews(view);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.addContentView(view, params);
	}

	private void bindViews(View view) {
		container = view.findViewById(R.id.fm_program_container);
		// A tap on the container dismisses the dialog, and a tap on the refresh panel loads again.
		container.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.fm_program_list_view);
		emptyLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_list_empty);
		refreshLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_refresh_layout);
		refreshLayout.setOnClickListener(this);
		loadingLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_loading_layout);
		titleView = (TextView) view
				.findViewById(R.id.fm_play_page_program_title);
		titleView.setText("节目单");
		adapter = new ProgramPopupAdapter(context);
		listView.setAdapter(adapter);
		// The load starts while the dialog is built, before show is called, so its result can
		// arrive before the dialog is visible.
		showLoading();
		loadPrograms();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.fm_program_refresh_layout) {
			showLoading();
			loadPrograms();
		} else if(viewId == R.id.fm_program_container) {
			this.dismiss();
		}
	}

	private void loadPrograms() {
		// Each call starts its own thread, and nothing stops an earlier one. Results go only
		// through handler. Without network the error view shows. A zero channelKey or a null
		// response shows the empty view. Any exception that escapes the fetch or the parse shows
		// the error view.
		new Thread() {
			public void run() {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					handler.sendEmptyMessage(MSG_SHOW_ERROR);
					return;
				}
				ChannelInfoFetcher fetcher = new ChannelInfoFetcher();
				try {
					if (channelKey != 0) {
						String programString = fetcher
								.fetchChannelInfo(channelKey);
						if (programString != null) {
							parseProgramList(programString);
						} else {
							handler.sendEmptyMessage(MSG_SHOW_EMPTY);
						}
					} else {
						handler.sendEmptyMessage(MSG_SHOW_EMPTY);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(MSG_SHOW_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Used only when channel_key matches. state_code 1 with entries shows the list; state_code 0,
	 * an empty program_list or malformed JSON shows the empty view, and other codes the error
	 * view.
	 */
	private void parseProgramList(String programString) {
		try {
			if (StringUtil.isEmpty(programString)
					|| programString == null) {
				handler.sendEmptyMessage(MSG_SHOW_EMPTY);
				return;
			}
			JSONObject result = new JSONObject(programString);
			// A missing key throws JSONException and shows the empty view. A channel_key that
			// differs from channelKey posts nothing, so the panel already shown stays.
			int responseChannelKey = result.getInt("channel_key");
			int stateCode = result.getInt("state_code");
			JSONArray jsonArray = result.getJSONArray("program_list");
			if (responseChannelKey == channelKey && stateCode == 1) {
				int length = jsonArray.length();
				if (length > 0) {

					// Filled here and only then handed over, so an overlapping fetch never reads
					// a half-filled list or times array.
					ArrayList<ProgramEntry> programs = new ArrayList<ProgramEntry>();
					ArrayList<Integer> timeList = new ArrayList<Integer>();

					for (int i = 0; i < length; i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						ProgramEntry programEntry = new ProgramEntry();
						programEntry.setChannelKey(responseChannelKey);
						String time = json.getString("program_time");
						programEntry.setProgramTime(time);
						programEntry.setProgramName(json.getString("program_name"));
						try {
							// An "HH:MM" start becomes minutes after midnight, for example "21:15"
							// gives 21*60+15 = 1275. An entry with no colon or with a non-numeric
							// part is left out of both lists.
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

					int[] timeMinutes = new int[timeList.size()];
					int size = timeMinutes.length;
					for (int i = 0; i < size; i++) {
						timeMinutes[i] = timeList.get(i);
					}

					this.programs = programs;
					this.timeMinutes = timeMinutes;
					handler.sendEmptyMessage(MSG_SHOW_PROGRAMS);
				} else {
					handler.sendEmptyMessage(MSG_SHOW_EMPTY);
				}
			} else if (responseChannelKey == channelKey
					&& stateCode == 0) {
				handler.sendEmptyMessage(MSG_SHOW_EMPTY);
			} else if (responseChannelKey == channelKey) {
				handler.sendEmptyMessage(MSG_SHOW_ERROR);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(MSG_SHOW_EMPTY);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SHOW_PROGRAMS:
				// Highlights the program on air and scrolls to it. With index -1, no row matches
				// and the list is not scrolled.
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
			case MSG_REFRESH_SELECTION:
				adapter.setSelectedPosition(currentProgramIndex());
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Each of the four show methods makes exactly one of the list, empty, refresh and loading
	 * panels visible.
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
	 * Local clock time in minutes since midnight, from 0 to 1439; for example 06:40 gives 400.
	 */
	private int currentTimeMinutes() {
		Calendar c = Calendar.getInstance();
		int hourSystem = c.get(Calendar.HOUR_OF_DAY);
		int minSystem = c.get(Calendar.MINUTE);
		return hourSystem * 60 + minSystem;
	}

	/**
	 * With ascending starts, gives the last program that started at or before now, or -1. With
	 * starts [360, 480, 600] and now 480, the loop breaks at 600, giving 1. Now 300 gives -1, and
	 * now 700 gives 2.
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

	@Override
	public void show() {
		// The receiver is registered on each show and unregistered on each dismiss. If a schedule
		// is already loaded, the list jumps to the program on air before the dialog appears.
		if (timeTickReceiver == null) {
			timeTickReceiver = new DialogTimeTickReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		context.registerReceiver(timeTickReceiver, filter);

		if (currentProgramIndex() >= 0 && listView != null) {
			listView.setSelection(currentProgramIndex());
		}

		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (timeTickReceiver != null) {
			// Any exception from unregistering is swallowed, for example for a receiver that is
			// not currently registered.
			try {
				context.unregisterReceiver(timeTickReceiver);
			} catch (Exception e) {
			}
		}
	}

	private class DialogTimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				// Posts only after a schedule with at least one time was parsed.
				if (timeMinutes != null && timeMinutes.length > 0) {
					handler.sendEmptyMessage(MSG_TIME_TICK);
				}
			}
		}
	}

}
