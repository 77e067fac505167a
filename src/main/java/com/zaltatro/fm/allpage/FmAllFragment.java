/*
 * Shows a paged list of all radio channels, with a search header and a loading footer, doing
 * network work on the worker handler and view updates on the UI handler. Loading starts with
 * worker message 40, which fetches every channel key and groups them with splitKeys into pages of
 * 30 keys. It then posts 34, which loads the page at pageIndex; UI message 36 appends those
 * channels, advances pageIndex and posts 37, which fills in song names before 38 redraws. Reaching
 * the bottom while idle requests the next page, and an idle list schedules 39 to load song names
 * for the visible rows. A failure on the first page shows the refresh screen (49); a failure on a
 * later page hides the footer spinner instead (50).
 */
package com.zaltatro.fm.allpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.dialog.RadioSearchDialog;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.nearpage.NearRadioAdapter;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.radio.ChannelKeysLoader;
import com.zaltatro.fm.radio.ChannelListLoader;
import com.zaltatro.fm.radio.ChannelResponse;
import com.zaltatro.fm.radio.SongLoader;
import com.zaltatro.fm.statistics.KpiReporter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FmAllFragment extends FmBaseWorkerFragment implements
		android.view.View.OnClickListener {
	private ListView listView;

	private View loadingLayout;
	private View refreshLayout;
	private ImageView refreshImage;
	private View noRadioLayout;
	private View searchHeaderView;
	private View loadingFooterView;
	private View loadingMoreView;
	private View searchRadioView;
	private TextView searchRadioText;

	private View rootView;
	private RadioSearchDialog searchDialog;
	private NearRadioAdapter adapter;
	private ImageFetcher imageLoader;

	private RadioCallback callback;

	/**
	 * One "*"-joined string of up to 30 channel keys per page, built by splitKeys and indexed by
	 * pageIndex.
	 */
	private ArrayList<String> keyList;
	/**
	 * Keys of the page last requested by message 34; message 37 reuses them to load song names for
	 * that page.
	 */
	private String currentKeys;
	private int pageIndex;
	private int pageCount;
	private int totalCount;
	/**
	 * Last adapter position, header and footer included, kept current by onScroll so that an idle
	 * scroll can tell when the bottom row is visible.
	 */
	private int lastItemPosition;

	private String currentProvince;
	
	/**
	 * Whether the footer spinner is shown; message 50 and offline mode clear it, and a later
	 * online scroll to the bottom sets it again.
	 */
	private Boolean hasMore = true;
	/**
	 * True from a touch scroll until the list is idle; while it is set, message 39 updates song
	 * names without posting a redraw.
	 */
	private Boolean isScrolling = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fm_near_fragment_test, container,
				false);
		listView = (ListView) rootView
				.findViewById(R.id.fm_near_listview);
		loadingLayout = rootView
				.findViewById(R.id.fm_near_loading_layout);
		refreshLayout = rootView
				.findViewById(R.id.fm_near_refresh_layout);
		refreshImage = (ImageView) rootView
				.findViewById(R.id.fm_refresh_img);
		noRadioLayout = rootView
				.findViewById(R.id.fm_near_no_radio_layout);
		// Inflated without a parent because onActivityCreated attaches these views to the list as
		// header and footer.
		searchHeaderView = inflater.inflate(
				R.layout.fm_near_search_view, null,
				false);
		loadingFooterView = inflater.inflate(
				R.layout.fm_all_bottow_view_loading,
				null, false);
		searchRadioView = searchHeaderView
				.findViewById(R.id.fm_near_search_radio);
		searchRadioText = (TextView) searchHeaderView
				.findViewById(R.id.fm_search_radio_text);
		loadingMoreView = loadingFooterView
				.findViewById(R.id.fm_all_bottow_view_show);
		return rootView;
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initClickListeners();

		currentProvince = MessagePrefs.getInstance().getUserProvince();

		imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
		adapter = new NearRadioAdapter(this, listView, imageLoader, 2);

		// Added before setAdapter; from here on the header holds position 0, so every channel's
		// index is its list position less one.
		listView.addHeaderView(searchHeaderView);

		listView.addFooterView(loadingFooterView);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);

		listView.setOnScrollListener(onScrollListener);

		callback = new RadioCallback();
		// Play-state callbacks redraw the rows; onDestroy removes this listener.
		PlaybackServiceProxy.addPlayStateListener(callback);

		showLoading();
		loadRadioData();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.fm.locatinchange");
		filter.addAction("KG_ACTION_COLLECT_DATA");
		// Registered here and unregistered in onDestroy; locationReceiver acts only on
		// KG_ACTION_COLLECT_DATA.
		getActivity().registerReceiver(locationReceiver, filter);
	}

	/**
	 * description:初始化 每一个控件的 监听
	 * 
	 * */
	private void initClickListeners() {
		refreshImage.setOnClickListener(this);
		noRadioLayout.setOnClickListener(this);
		searchRadioView.setOnClickListener(this);
		searchRadioText.setText("可搜索全部电台");
	}

	/**
	 * description:专门进行radio 数据加载的 条件判断 logic： 首先进行网络判断，若网络正常则 进行radio 具体信息 搜索，否则
	 * refreshLayOut 显示
	 * 
	 * */
	private void loadRadioData() {

		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			// Dropping any queued fetch first means repeated reload requests leave only one fetch
			// pending.
			workerHandler.removeMessages(40);
			workerHandler.sendEmptyMessage(40);
		} else {
			showRefresh();
		}
	}

	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 36:
			ChannelResponse response = (ChannelResponse) msg.obj;
			if (response.isSuccess()) {
				ArrayList<RadioEntry> channels = response
						.getChannels();
				// An empty page leaves the current screen unchanged and does not advance
				// pageIndex.
				if ((channels == null) || (channels.size() <= 0))
					break;
				adapter.addChannels(channels);
				adapter.notifyDataSetChanged();
				showList();
				// Song names are loaded only after the channels are in the adapter, because
				// message 37 reads the adapter's list.
				workerHandler.sendEmptyMessage(37);

				// For example, with 95 keys pageCount is 4, so after the fourth page pageIndex
				// reaches 4 and the footer is removed.
				pageIndex = (1 + pageIndex);
				if (pageIndex < pageCount)
					break;
				listView.removeFooterView(loadingFooterView);
				break;
			}
			// A failed response on the first page switches to the refresh screen.
			if (pageIndex == 0)
				uiHandler.sendEmptyMessage(49);
			break;
		case 38:
			adapter.notifyDataSetChanged();
			break;
		case 49:
			showRefresh();
			break;
		case 50:
			loadingMoreView.setVisibility(View.GONE);
			// Clearing hasMore lets the next online scroll to the bottom show the spinner again
			// and retry.
			hasMore = false;
			Toast.makeText(getActivity().getApplicationContext(), "似乎没有网络哦",
					2000).show();
			break;
		case 13140:
		case 13141:
		case 13144:
		case 13145:
			// Every play-state change only redraws the rows.
			refreshAdapter();
			return;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		String keys;
		ChannelResponse response;
		Message message;
		switch (msg.what) {
		case 34:
			try {
				// pageIndex advances only on the UI thread once message 36 is handled, so this
				// loads the page the list is still waiting for.
				if ((pageIndex >= keyList.size()) || (keyList == null))
					break;
				keys = keyList.get(pageIndex);
				if (TextUtils.isEmpty(keys))
					break;
				currentKeys = keys;
				response = ChannelKeysLoader.getInstance()
						.loadChannels(keys);
				if (response.isSuccess()){
					message = new Message();
					message.what = 36;
					message.obj = response;
					// Called before the result is posted, so delivery waits until
					// waitForFragmentFirstStart returns.
					FMMainFragment.instance.waitForFragmentFirstStart();
					// Drops any older result that has not yet been delivered, so only this one is
					// applied.
					uiHandler.removeMessages(36);
					uiHandler.sendMessage(message);
					break;
				}
				// A failure on the first page shows the refresh screen; on a later page it posts
				// 50, and the removeMessages call keeps only one 50 queued.
				if (pageIndex == 0){
					uiHandler.sendEmptyMessage(49);
					break;
				}
				uiHandler.removeMessages(50);
				uiHandler.sendEmptyMessage(50);
			} catch (Exception e) {
				if (pageIndex == 0) {
					uiHandler.sendEmptyMessage(49);
					break;
				}
				uiHandler.removeMessages(50);
				uiHandler.sendEmptyMessage(50);
			}
			break;
		case 37:
			try {
				ArrayList<RadioEntry> channels = this.adapter.getChannels();
				int count = channels.size();
				if ((channels == null) || (count <= 0)
						|| (TextUtils.isEmpty(this.currentKeys)))
					break;
				// Song names are matched by radio key against every channel in the adapter, not
				// only the newest page; channels with no song keep their current name, and any
				// exception leaves all names unchanged.
				HashMap<Long, SongEntry> hashMap = SongLoader.getInstance()
						.loadSongs(this.currentKeys);
				for (int n = 0; n < count; n++) {
					RadioEntry entry = channels.get(n);
					SongEntry song = hashMap
							.get(Long.valueOf(entry
									.getRadioKey()));
					if (song == null)
						continue;
					entry.setSongName(song.getSongName());
				}
				uiHandler.sendEmptyMessage(38);
			} catch (Exception e) {

			}
			break;
		case 39:
			try {
				// With the header at 0, channels at positions 1..n and the footer at n+1, last is the
				// index of the last visible channel: its position less one, the footer left out.
				int first = listView.getFirstVisiblePosition() == 0 ? 0 : listView
						.getFirstVisiblePosition() - 1;
				int last = -1 + listView.getLastVisiblePosition();
				// For example, with 5 channels and the list scrolled to the top, positions run
				// from 0 to 6, so first is 0 and last starts at 5; 5 equals the channel count, so
				// last becomes 4, the final channel index.
				if (last == this.adapter.getChannels().size())
					last = -2 + listView.getLastVisiblePosition();
				ArrayList<RadioEntry> channels = this.adapter.getChannels();
				if ((channels == null) || (channels.size() <= 0))
					break;
				StringBuffer keyBuffer = new StringBuffer();
				for (int k = first; k <= last; k++) {
					RadioEntry entry = channels.get(k);
					keyBuffer.append(entry.getRadioKey())
					.append("*");
				}
				// Removes the trailing "*", so keys 11 and 12 give "11*12".
				keyBuffer.deleteCharAt(-1 + keyBuffer.length());
				keys = keyBuffer.toString();
				if (TextUtils.isEmpty(keys))
					break;
				HashMap<Long, SongEntry> hashMap = SongLoader.getInstance()
						.loadSongs(keys);
				int count = channels.size();
				if (count <= 0)
					break;

				for (int j = 0; j < count; j++) {
					RadioEntry entry = channels.get(j);
					SongEntry song = hashMap
							.get(Long.valueOf(entry
									.getRadioKey()));
					if (song == null)
						continue;
					entry.setSongName(song.getSongName());
				}
				// During a touch scroll the entries are updated but no redraw is posted; the names
				// appear at the next redraw.
				if (isScrolling){
					return;
				}
				uiHandler.sendEmptyMessage(38);

			} catch (Exception e) {
			}
			break;
		case 40:
			try {
				JSONArray channelKeys = ChannelListLoader.getInstance()
						.fetchChannelList();
				// An empty key list, an empty grouping or any exception all end on the refresh
				// screen through 49.
				if (channelKeys.length() > 0) {
					keyList = splitKeys(channelKeys);
					if (keyList.size() > 0) {
						workerHandler.sendEmptyMessage(34);
						break;
					}
					uiHandler.sendEmptyMessage(49);
					break;
				}
				uiHandler.sendEmptyMessage(49);
			} catch (Exception e) {
				uiHandler.sendEmptyMessage(49);
			}
			break;
		default:
			break;
		}
	}

	/** Joins the channel keys into groups of 30, separated by "*". */
	private ArrayList<String> splitKeys(JSONArray channelKeys) {
		// Sets keyList, totalCount and pageCount as side effects; on a JSONException it returns
		// the groups built so far and leaves pageCount unchanged.
		try {
			this.keyList = new ArrayList<String>();
			this.totalCount = channelKeys.length();
			int fullGroups = this.totalCount / 30;
			for (int j = 0; j < fullGroups; j++) {
				StringBuffer groupBuffer = new StringBuffer();
				for (int k = 0; k < 30; k++)
					groupBuffer
							.append(
									channelKeys.getString((j * 30) + k))
							.append("*");
				groupBuffer.deleteCharAt(-1 + groupBuffer
						.length());
				this.keyList.add(groupBuffer.toString());
			}
			// For example, 95 keys give 3 full groups holding keys 0 to 89 and a remainder of 5
			// (keys 90 to 94), so pageCount is 4; exactly 90 keys give a pageCount of 3.
			int remainder = this.totalCount % 30;
			if (remainder > 0) {
				StringBuffer groupBuffer = new StringBuffer();
				for (int n = 0; n < remainder; n++)
					groupBuffer
							.append(
									channelKeys.getString((fullGroups * 30) + n))
							.append("*");
				groupBuffer.deleteCharAt(-1 + groupBuffer
						.length());
				this.keyList.add(groupBuffer.toString());
				this.pageCount = fullGroups + 1;
				return this.keyList;
			}
			this.pageCount = fullGroups;
			return this.keyList;
		} catch (JSONException e) {

		}
		return this.keyList;
	}

	/**
	 * Finds the tapped channel in getOriginalChannels by radio key, so the playlist is the full
	 * original list; with no match, the adapter position is used unchanged.
	 */
	private void playRadioAt(int position, NearRadioAdapter adapter) {
		RadioEntry radioEntry = adapter.getChannel(position);
		ArrayList<RadioEntry> channels = new ArrayList<RadioEntry>();
		channels.addAll(this.adapter.getOriginalChannels());

		for (int j = 0; j < channels.size(); j++) {
			RadioEntry radioChannel = channels
					.get(j);
			if (radioEntry.getRadioKey() == radioChannel
					.getRadioKey()) {
				position = j;
				break;
			}
		}
		RadioPlaylistManager.getInstance().togglePlay(getActivity(),
				channels, position);
	}

	/**
	 * Coalesces requests so that at most one visible-song load is queued.
	 */
	public void loadVisibleSongs() {
		if (workerHandler != null) {
			workerHandler.removeMessages(39);
			workerHandler.sendEmptyMessage(39);
		}
	}

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the search header; the loading footer comes after the last channel.
			if (position >= 1 && position <= FmAllFragment.this.adapter.getCount()) {
				playRadioAt(position - 1, FmAllFragment.this.adapter);
				// Counts each channel tap with the KPI reporter.
				KpiReporter.getInstance(getActivity()).report(
						7, 0L, 0L, 0,0);
			}
		}

	};
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				// A new touch scroll cancels a pending visible-song prefetch.
				workerHandler.removeCallbacks(prefetchRunnable);
				imageLoader.resumeWork();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				boolean hasNet = NetworkUtil.isNetworkAvailable(getActivity());
				if(hasNet){
					// After 2 seconds idle with a network, song names for the visible rows are
					// loaded.
					workerHandler.postDelayed(prefetchRunnable, 2000L);
				}
				// The bottom is reached when the last visible position is the last item; online
				// mode then requests the next page, offline mode hides the spinner and shows a
				// tip, and with no network 50 is posted only while hasMore is still set.
				if (view.getLastVisiblePosition() == lastItemPosition) {
					if (hasNet) {
						if (CommonSettings.isOnlineMode()) {
							if (!hasMore) {
								loadingMoreView.setVisibility(View.VISIBLE);
								hasMore = true;
							}
							workerHandler.sendEmptyMessage(34);
						} else {
							if (hasMore) {
								loadingMoreView.setVisibility(View.GONE);
								hasMore = false;
							}
							AppUtils.showOfflineTip(getActivity());
							break;
						}
					} else {
						if (hasMore) {
							uiHandler.sendEmptyMessage(50);
						}
					}

				}
				imageLoader.resumeWork();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				// Image loading pauses during a fling and resumes on the next touch scroll or idle
				// state.
				imageLoader.pauseWork();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastItemPosition = totalItemCount - 1;
		}

	};

	private final Runnable prefetchRunnable = new Runnable() {
		@Override
		public void run() {
			workerHandler.removeMessages(39);
			workerHandler.sendEmptyMessage(39);
		}
	};

	/**
	 * Forwards each play-state change from the playback service to the UI handler instead of
	 * touching views directly.
	 */
	private class RadioCallback extends IFmPlayStateListener.Stub {

		public void onBufferingStart() throws RemoteException {

		}

		public void onBufferingEnd() throws RemoteException {
		}

		public void onPlay() throws RemoteException {
			sendEmptyUiMessage(13140);
		}

		public void onPause() throws RemoteException {
			sendEmptyUiMessage(13144);
		}

		public void onError(int error) throws RemoteException {
			sendEmptyUiMessage(13145);
		}

		public void onCompletion() throws RemoteException {
			sendEmptyUiMessage(13141);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fm_refresh_img || id == R.id.fm_near_no_radio_layout) {
			showLoading();
			// After 100 ms, a network that is up while online mode is off shows the offline tip
			// and the refresh screen; otherwise loadRadioData runs, and it shows the refresh
			// screen itself when there is no network.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((NetworkUtil.isNetworkAvailable(getActivity()))
							&& (!CommonSettings.isOnlineMode())) {
						AppUtils.showOfflineTip(getActivity());
						showRefresh();
						return;
					}
					loadRadioData();
				}
			}, 100L);
		} else if (id == R.id.fm_near_search_radio) {
			// Created on first use and reused for every later search tap.
			if (searchDialog == null) {
				searchDialog = new RadioSearchDialog(getActivity(), -1, FMMainFragment.instance.getRootLayout(),
						false);
			}
			searchDialog.show();
			KpiReporter.getInstance(FmAllFragment.this.getActivity()).report(4, 0L, 0L, 0,0);
		}
	}

	/**
	 * Each of these helpers makes exactly one of the loading, refresh and list views visible and
	 * hides the no-radio view.
	 */
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showRefresh() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showList() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.release();
		}
		PlaybackServiceProxy.removePlayStateListener(callback);
		// Unregistration errors are ignored, so teardown continues to the image cache.
		if (locationReceiver != null) {
			try {
				getActivity().unregisterReceiver(locationReceiver);
			} catch (Exception e) {
			}
		}
		if (imageLoader != null) {
			// Clears and closes the "fm_radio_image" cache owned by this fragment.
			imageLoader.clearCache();
			imageLoader.closeCache();
		}
	}

	public void scrollToTop() {
		if (listView != null) {
			// Position 0 is the search header, so this shows the very top of the list.
			listView.setSelection(0);
		}

	}

	public void reloadIfEmpty() {
		// Reloads only while the refresh screen replaces the list, with network, and with either
		// wifi or online mode.
		if ((this.refreshLayout != null)
				&& (this.refreshLayout.getVisibility() == View.VISIBLE)
				&& (this.listView != null)
				&& (this.listView.getVisibility() == View.GONE)
				&& (NetworkUtil.isNetworkAvailable(getActivity()))
				&& ((("wifi".equals(NetworkUtil.getNetworkType(getActivity()))) || (CommonSettings
						.isOnlineMode())))) {
			showLoading();
			loadRadioData();
		}
	}

	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("KG_ACTION_COLLECT_DATA".equals(action)
					&& adapter != null) {
				// Passes the collect flag (default false) and the source page (default 0) from the
				// broadcast to the adapter.
				adapter.updateCollectState(intent.getBooleanExtra("collect", false),
						intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));
			}
		}
	};

}
