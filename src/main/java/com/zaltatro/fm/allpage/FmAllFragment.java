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

/**
 * Lists all channels page by page. Worker message 40 fetches the keys, splitKeys groups them, and
 * 34 loads the group at pageIndex. UI message 36 shows that page and requests song names (37).
 */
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

	private ArrayList<String> keyList;
	private String currentKeys;
	private int pageIndex;
	private int pageCount;
	private int totalCount;
	private int lastItemPosition;

	private String currentProvince;
	
	/**
	 * Tracks whether the loading-more footer is shown; set to false once message 50 has been
	 * shown.
	 */
	private Boolean hasMore = true;
	/**
	 * While true, message 39 stores song names but does not redraw the list.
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

		// The header occupies list position 0, so adapter indexes are list positions minus one
		// (see onItemClick and message 39).
		listView.addHeaderView(searchHeaderView);

		listView.addFooterView(loadingFooterView);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);

		listView.setOnScrollListener(onScrollListener);

		callback = new RadioCallback();
		// Removed again in onDestroy.
		PlaybackServiceProxy.addPlayStateListener(callback);

		showLoading();
		loadRadioData();

		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.zaltatro.fm.locatinchange");
		localIntentFilter.addAction("KG_ACTION_COLLECT_DATA");
		// The receiver acts only on KG_ACTION_COLLECT_DATA. It is unregistered in onDestroy.
		getActivity().registerReceiver(locationReceiver, localIntentFilter);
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
			// Dropping a pending 40 first means repeated refreshes queue a single fetch.
			workerHandler.removeMessages(40);
			workerHandler.sendEmptyMessage(40);
		} else {
			showRefresh();
		}
	}

	@Override
	protected void handleUiMessage(Message paramMessage) {
		switch (paramMessage.what) {
		case 36:
			ChannelResponse localChannelResponse = (ChannelResponse) paramMessage.obj;
			if (localChannelResponse.isSuccess()) {
				ArrayList<RadioEntry> localList1 = localChannelResponse
						.getChannels();
				// An empty page leaves the views and pageIndex unchanged.
				if ((localList1 == null) || (localList1.size() <= 0))
					break;
				adapter.addChannels(localList1);
				adapter.notifyDataSetChanged();
				showList();
				// Song names are loaded after the page is shown; 37 uses the currentKeys set by
				// message 34.
				workerHandler.sendEmptyMessage(37);

				// pageIndex only advances on a non-empty successful page. Once it reaches
				// pageCount, the footer is removed and no further page exists.
				pageIndex = (1 + pageIndex);
				if (pageIndex < pageCount)
					break;
				listView.removeFooterView(loadingFooterView);
				break;
			}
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
			hasMore = false;
			Toast.makeText(getActivity().getApplicationContext(), "似乎没有网络哦",
					2000).show();
			break;
		// Play-state changes from RadioCallback redraw the list.
		case 13140:
		case 13141:
		case 13144:
		case 13145:
			refreshAdapter();
			return;
		}
	}

	@Override
	protected void handleWorkerMessage(Message paramMessage) {
		String str;
		ChannelResponse localChannelResponse;
		Message localMessage;
		switch (paramMessage.what) {
		case 34:
			try {
				// Stops when every key group has been loaded.
				if ((pageIndex >= keyList.size()) || (keyList == null))
					break;
				str = (String) keyList.get(pageIndex);
				if (TextUtils.isEmpty(str))
					break;
				currentKeys = str;
				localChannelResponse = ChannelKeysLoader.getInstance()
						.loadChannels(str);
				if (localChannelResponse.isSuccess()){
					localMessage = new Message();
					localMessage.what = 36;
					localMessage.obj = localChannelResponse;
					FMMainFragment.instance.waitForFragmentFirstStart();
					uiHandler.removeMessages(36);
					uiHandler.sendMessage(localMessage);
					break;
				}
				// A failure on the first page shows the refresh screen. A later failure keeps the
				// list and queues at most one 50.
				if (pageIndex == 0){
					uiHandler.sendEmptyMessage(49);
					break;
				}
				uiHandler.removeMessages(50);
				uiHandler.sendEmptyMessage(50);
			} catch (Exception localException1) {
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
				ArrayList<RadioEntry> localList2 = this.adapter.getChannels();
				int i = localList2.size();
				// Nothing to fill without channels or a loaded key group. Exceptions below leave
				// song names as they were.
				if ((localList2 == null) || (i <= 0)
						|| (TextUtils.isEmpty(this.currentKeys)))
					break;
				HashMap<Long, SongEntry> hashMap = SongLoader.getInstance()
						.loadSongs(this.currentKeys);
				for (int n = 0; n < i; n++) {
					RadioEntry localRadioEntry = (RadioEntry) localList2.get(n);
					SongEntry localSongEntry = (SongEntry) hashMap
							.get(Long.valueOf(localRadioEntry
									.getRadioKey()));
					if (localSongEntry == null)
						continue;
					localRadioEntry.setSongName(localSongEntry.getSongName());
				}
				uiHandler.sendEmptyMessage(38);
			} catch (Exception localException2) {

			}
			break;
		case 39:
			try {
				// With the header at 0, channels at positions 1..n and the footer at n+1, jj is the
				// index of the last visible channel: its position less one, the footer left out.
				int ii = listView.getFirstVisiblePosition() == 0 ? 0 : listView
						.getFirstVisiblePosition() - 1;
				int jj = -1 + listView.getLastVisiblePosition();
				if (jj == this.adapter.getChannels().size())
					jj = -2 + listView.getLastVisiblePosition();
				ArrayList<RadioEntry> localList3 = this.adapter.getChannels();
				if ((localList3 == null) || (localList3.size() <= 0))
					break;
				StringBuffer localStringBuffer = new StringBuffer();
				for (int k = ii; k <= jj; k++) {
					RadioEntry localRadioEntry = (RadioEntry) localList3.get(k);
					localStringBuffer.append(localRadioEntry.getRadioKey())
					.append("*");
				}
				// Drops the trailing "*". If the range is empty, deleteCharAt(-1) throws and the
				// catch ends this update.
				localStringBuffer.deleteCharAt(-1 + localStringBuffer.length());
				str = localStringBuffer.toString();
				if (TextUtils.isEmpty(str))
					break;
				HashMap<Long, SongEntry> hashMap = SongLoader.getInstance()
						.loadSongs(str);
				int m = localList3.size();
				if (m <= 0)
					break;

				for (int j = 0; j < m; j++) {
					RadioEntry entry = (RadioEntry) localList3.get(j);
					SongEntry localSongEntry = (SongEntry) hashMap
							.get(Long.valueOf(entry
									.getRadioKey()));
					if (localSongEntry == null)
						continue;
					entry.setSongName(localSongEntry.getSongName());
				}
				// prefetchRunnable reruns this lookup once scrolling has stopped.
				if (isScrolling){
					return;
				}
				uiHandler.sendEmptyMessage(38);

			} catch (Exception localException3) {
			}
			break;
		case 40:
			try {
				JSONArray localJSONArray = ChannelListLoader.getInstance()
						.fetchChannelList();
				// An empty result, an empty key list and an exception all end on the refresh
				// screen.
				if (localJSONArray.length() > 0) {
					keyList = splitKeys(localJSONArray);
					int l = keyList.size();
					if (l > 0) {
						workerHandler.sendEmptyMessage(34);
						break;
					}
					uiHandler.sendEmptyMessage(49);
					break;
				}
				uiHandler.sendEmptyMessage(49);
			} catch (Exception localException4) {
				uiHandler.sendEmptyMessage(49);
			}
			break;
		default:
			break;
		}
	}

	/** Joins the channel keys into groups of 30, separated by "*". */
	private ArrayList<String> splitKeys(JSONArray paramJSONArray) {
		try {
			this.keyList = new ArrayList<String>();
			this.totalCount = paramJSONArray.length();
			// Example: 65 keys give groups of 30, 30 and 5, with pageCount 3. 60 keys give two
			// groups, with pageCount 2.
			int i = this.totalCount / 30;
			for (int j = 0; j < i; j++) {
				StringBuffer localStringBuffer = new StringBuffer();
				for (int k = 0; k < 30; k++)
					localStringBuffer
							.append(
									paramJSONArray.getString((j * 30) + k))
							.append("*");
				localStringBuffer.deleteCharAt(-1 + localStringBuffer
						.length());
				this.keyList.add(localStringBuffer.toString());
			}
			int m = this.totalCount % 30;
			if (m > 0) {
				StringBuffer localStringBuffer = new StringBuffer();
				for (int n = 0; n < m; n++)
					localStringBuffer
							.append(
									paramJSONArray.getString((i * 30) + n))
							.append("*");
				localStringBuffer.deleteCharAt(-1 + localStringBuffer
						.length());
				this.keyList.add(localStringBuffer.toString());
				this.pageCount = i + 1;
				return this.keyList;
			}
			this.pageCount = i;
			return this.keyList;
		} catch (JSONException localJSONException) {

		}
		return this.keyList;
	}

	private void playRadioAt(int paramInt, NearRadioAdapter adapter) {
		RadioEntry radioEntry = adapter.getChannel(paramInt);
		ArrayList<RadioEntry> localArrayList = new ArrayList<RadioEntry>();
		localArrayList.addAll(this.adapter.getOriginalChannels());

		// Maps the clicked entry to its index in the full original list by radio id, so the
		// playlist index matches. If there is no match, the adapter index is kept.
		for (int j = 0; j < localArrayList.size(); j++) {
			RadioEntry radioChannel = (RadioEntry) localArrayList
					.get(j);
			if (radioEntry.getRadioKey() == radioChannel
					.getRadioKey()) {
				paramInt = j;
				break;
			}
		}
		RadioPlaylistManager.getInstance().togglePlay(getActivity(),
				localArrayList, paramInt);
	}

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
				KpiReporter.getInstance(getActivity()).report(
						7, 0L, 0L, 0,0);
			}
		}

	};
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// AbsListView states: 1 touch scroll, 0 idle, 2 fling.
			switch (scrollState) {
			case 1:
				isScrolling = true;
				// Cancelling the pending prefetch means song lookup only runs after the list has
				// rested for 2 s.
				workerHandler.removeCallbacks(prefetchRunnable);
				imageLoader.resumeWork();
				break;
			case 0:
				isScrolling = false;
				boolean hasNet = NetworkUtil.isNetworkAvailable(getActivity());
				if(hasNet){
					workerHandler.postDelayed(prefetchRunnable, 2000L);
				}
				// Reaching the last row, which is the footer while it is attached, loads the next
				// page through 34.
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
							// Guarded by hasMore, so the no-network toast appears once until
							// loading resumes.
							uiHandler.sendEmptyMessage(50);
						}
					}

				}
				imageLoader.resumeWork();
				break;
			case 2:
				imageLoader.pauseWork();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the last row, counting the header and the footer.
			lastItemPosition = totalItemCount - 1;
		}

	};

	private final Runnable prefetchRunnable = new Runnable() {
		@Override
		public void run() {
			// Replaces any queued lookup, so only one 39 is pending.
			workerHandler.removeMessages(39);
			workerHandler.sendEmptyMessage(39);
		}
	};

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

		public void onError(int paramInt) throws RemoteException {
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
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Network present but online access not allowed: shows the tip and returns to
					// the refresh screen. Otherwise loadRadioData decides, showing the refresh
					// screen when offline.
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
			// Created once and reused on later clicks.
			if (searchDialog == null) {
				searchDialog = new RadioSearchDialog(getActivity(), -1, FMMainFragment.instance.getRootLayout(),
						false);
			}
			searchDialog.show();
			KpiReporter.getInstance(FmAllFragment.this.getActivity()).report(4, 0L, 0L, 0,0);
		}
	}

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
		if (locationReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. That exception is swallowed here.
			try {
				getActivity().unregisterReceiver(locationReceiver);
			} catch (Exception localException) {
			}
		}
		if (imageLoader != null) {
			imageLoader.clearCache();
			imageLoader.closeCache();
		}
	}

	public void scrollToTop() {
		if (listView != null) {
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
				adapter.updateCollectState(intent.getBooleanExtra("collect", false),
						intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));
			}
		}
	};

}
