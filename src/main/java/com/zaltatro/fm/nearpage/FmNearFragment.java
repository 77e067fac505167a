/*
 * Shows the radio channels for the user's province as a list, with a search row at the top, and
 * fills in each channel's current song name in the background. Work is split across the base
 * class's two handlers: worker message 2 loads channels, UI message 4 shows them and starts worker
 * message 16, which cuts the channel keys into batches. Messages 5 and 17 then alternate, one
 * batch per round, until every batch is done. After scrolling stops, message 7 reloads songs for
 * just the visible rows. Broadcasts reload the list when the location changes, and playback
 * callbacks redraw it when playback state changes.
 */
package com.zaltatro.fm.nearpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.dialog.RadioSearchDialog;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.radio.ChannelResponse;
import com.zaltatro.fm.radio.LocationChannelLoader;
import com.zaltatro.fm.radio.SongLoader;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.statistics.KpiReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class FmNearFragment extends FmBaseWorkerFragment implements
		View.OnClickListener {

	private ListView listView;
	private View loadingLayout;
	private View refreshLayout;
	private ImageView refreshImage;
	private View noRadioLayout;
	private NearRadioAdapter adapter;
	private View rootView;

	private View searchView;
	private View searchRadioView;
	private TextView searchRadioText;

	private ImageFetcher imageLoader;

	private Category category;
	/**
	 * Builds the value fresh on each call from the saved province, falling back to a fixed
	 * province name and then to a new Category with id 7, so it never returns null; the field set
	 * through setCategory is read only by the location receiver.
	 */
	public Category getCategory(){
		String userProvince = MessagePrefs.getInstance().getUserProvince();
		if (TextUtils.isEmpty(userProvince)) {
			userProvince = "北京";
		}
		Category category = CategoryDao.getInstance().getCategoryByProvince(userProvince);
		if (category == null) {
			category = new Category();
			category.setName("北京");
			category.setId(7);
		}
		return category;
	}

	public void setCategory(Category category){
		this.category = category;
	}
	private RadioSearchDialog searchDialog;
	/**
	 * Star-joined radio keys, one string per batch of at most 40 channels; batchIndex picks the
	 * batch that message 5 loads next, and batchCount is the number of batches.
	 */
	private ArrayList<String> keyBatches;
	/**
	 * Advanced only on the UI thread (message 17), then read by the worker in message 5; message 5
	 * is sent only after the increment, so the worker always sees the new value.
	 */
	private int batchIndex;
	private int batchCount;
	private int totalCount;
	/**
	 * Set by the scroll listener on the UI thread and read by worker message 7, which skips the
	 * redraw while it is true.
	 */
	private Boolean scrolling = false;
	private String userId;
	private FmNearFragment.PlayerCallback playerCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fm_near_fragment_test, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.fm_near_listview);
		loadingLayout = rootView.findViewById(R.id.fm_near_loading_layout);
		refreshLayout = rootView.findViewById(R.id.fm_near_refresh_layout);
		refreshImage = (ImageView) rootView.findViewById(R.id.fm_refresh_img);
		noRadioLayout = rootView.findViewById(R.id.fm_near_no_radio_layout);
		// Inflated without a parent because it becomes the list's header view instead of part of
		// the layout tree.
		searchView = inflater.inflate(R.layout.fm_near_search_view, null,
				false);
		searchRadioView = searchView.findViewById(R.id.fm_near_search_radio);
		searchRadioText = (TextView) searchView
				.findViewById(R.id.fm_search_radio_text);

		return rootView;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
		userId = SystemUtils.getUserId(this.getActivity());
		// 初始化图片下载工具类
		imageLoader = new ImageFetcher(this.getActivity(), "fm_radio_image");

		// 给列表设置Adapter
		adapter = new NearRadioAdapter(this, listView, imageLoader, 1);
		
		// The search row is the list's header, so every list position is one more than its
		// channel index, as handled in onItemClick and message 7.
		listView.addHeaderView(searchView);
		
		// The header is added before setAdapter, because older Android versions reject
		// addHeaderView once an adapter is set.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this.itemClickListener);
		listView.setOnScrollListener(this.scrollListener);
		
		//播放控制的回调
		playerCallback = new PlayerCallback();
		// Registered here and removed in onDestroy, so callbacks stop once the fragment is gone.
		PlaybackServiceProxy.addPlayStateListener(playerCallback);

		// 显示加载layout并且加载数据
		this.showLoading();
		this.loadRadios();

		// 注册监听位置变化和收藏的广播
		final IntentFilter locationFilter = new IntentFilter();
		locationFilter.addAction("com.zaltatro.fm.locatinchange");
		locationFilter.addAction("KG_ACTION_COLLECT_DATA");
		// Registered on the activity and unregistered in onDestroy.
		this.getActivity().registerReceiver(locationReceiver, locationFilter);

	}

	/**
	 * 设置界面上各个组件
	 */
	private void setupViews() {
		refreshImage.setOnClickListener(this);
		noRadioLayout.setOnClickListener(this);

		searchRadioView.setOnClickListener(this);
		searchRadioText.setText("可搜索省内电台");
	}

	/**
	 * 加载电台
	 * */
	private void loadRadios() {
		if (this.getCategory() == null) {
			this.showRefresh();
		} else {
			// The old channels are cleared before the network check, so an offline reload shows
			// the refresh view over an empty list, not stale rows.
			adapter.clearChannels();
			adapter.notifyDataSetChanged();
			if (NetworkUtil.isNetworkAvailable(this.getActivity())) {
				// Dropping any queued message 2 first means repeated calls queue at most one
				// channel load.
				this.workerHandler.removeMessages(2);
				this.workerHandler.sendEmptyMessage(2);
			} else {
				this.showRefresh();
			}
		}
	}

	/**
	 * 处理UI线程的消息
	 */
	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 4:
			ChannelResponse res = (ChannelResponse) msg.obj;
			// The list is shown and song batching starts only for a successful response with at
			// least one channel; a failed response shows the refresh view.
			if (res.isSuccess()) {
				ArrayList<RadioEntry> channels = res.getChannels();
				if (channels != null && channels.size() > 0) {
					adapter.addChannels(channels);
					adapter.notifyDataSetChanged();
					this.showList();
					this.workerHandler
							.sendEmptyMessage(16);
				}
			} else {
				this.showRefresh();
			}
			break;
		case 9:
			this.showRefresh();
			break;
		case 6:
			adapter.notifyDataSetChanged();
			break;
		// One batch of song names has been merged; redrawing, advancing the index and asking for
		// the next batch keeps exactly one batch request in flight at a time.
		case 17:
			adapter.notifyDataSetChanged();
			batchIndex++;
			this.workerHandler.sendEmptyMessage(5);
			break;
		//播放状态回调处理
		case 13140:
		case 13141:
		case 13144:
		case 13145:
			this.refreshAdapter();
			break;
		}
	}

	/**
	 * 处理工作线程的消息
	 */
	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
		// 加载当前位置的电台信息
		case 2:

			LocationChannelLoader channelLoader = new LocationChannelLoader(
					this.getActivity());
			if (getCategory() != null) {
				// Runs on the worker thread, so the network request does not block the UI.
				ChannelResponse res = channelLoader.loadChannelsByLocation(getCategory().getId());
				if (res.isSuccess()) {
					Message uiMsg = new Message();
					uiMsg.what = 4;
					uiMsg.obj = res;
					// The result is posted only after this call returns.
					FMMainFragment.instance.waitForFragmentFirstStart();
					// Only the newest channel result stays queued for the UI.
					this.uiHandler.removeMessages(4);
					this.uiHandler.sendMessage(uiMsg);
				} else {
					this.uiHandler.sendEmptyMessage(9);
				}
			} else {
				this.uiHandler.sendEmptyMessage(9);
			}
			break;
		// 分批加载电台的歌曲信息
		case 5: {
			try {
				ArrayList<RadioEntry> channels = adapter.getChannels();
				// This guard ends the 5/17 chain: with 3 batches, the rounds run for batchIndex 0,
				// 1 and 2, then the call with batchIndex 3 sends nothing.
				if (batchIndex < batchCount && keyBatches != null
						&& channels != null && channels.size() > 0) {
					String key = keyBatches.get(batchIndex);
					if (TextUtils.isEmpty(key)) {
						return;
					}
					HashMap<Long, SongEntry> songs = SongLoader.getInstance()
							.loadSongs(key);
					int dataSize = channels.size();
					if (dataSize > 0) {
						for (int i = 0; i < dataSize; i++) {
							RadioEntry radio = channels.get(i);
							// Song names are matched to channels by radio key, so one batch's map
							// can update rows anywhere in the list.
							SongEntry song = songs.get(radio.getRadioKey());
							if (song != null) {
								radio.setSongName(song.getSongName());
							}
						}
						uiHandler.sendEmptyMessage(17);
					}
				}
			} catch (Exception e) {
				// A failed batch keeps its old song names; the chain still moves on.
				uiHandler.sendEmptyMessage(17);
			}
		}
			break;
		// 动态刷新列表上可见电台的歌曲信息
		case 7: {
			try {
				if (listView == null || adapter == null) {
					return;
				}
				// The header takes list position 0, so a channel's index is its position minus
				// one, and a visible header counts as channel 0; for example, visible positions 3
				// to 10 map to channels 2 to 9.
				int firstIndex = listView.getFirstVisiblePosition();
				if (firstIndex == 0) {
					firstIndex = 0;
				} else {
					firstIndex--;// 排除header view
				}

				int lastIndex = listView.getLastVisiblePosition();
				lastIndex--; // 排除header view
				ArrayList<RadioEntry> channels = adapter.getChannels();
				if (channels != null && channels.size() > 0) {
					// The visible channels' keys are joined with "*", the same format as one batch
					// key.
					StringBuffer channelIds = new StringBuffer();
					for (int i = firstIndex; i <= lastIndex; i++) {
						RadioEntry radio = channels.get(i);
						channelIds.append(radio.getRadioKey()).append("*");
					}

					channelIds.deleteCharAt(channelIds.length() - 1);
					String key = channelIds.toString();
					if (TextUtils.isEmpty(key)) {
						return;
					}

					HashMap<Long, SongEntry> songs = SongLoader.getInstance()
							.loadSongs(key);
					int dataSize = channels.size();
					if (dataSize > 0) {
						for (int i = 0; i < dataSize; i++) {
							RadioEntry radio = channels.get(i);
							SongEntry song = songs.get(radio.getRadioKey());
							if (song != null) {
								radio.setSongName(song.getSongName());
							}
						}
						// The names are already updated in the shared RadioEntry objects; only the
						// redraw waits until the user is not scrolling.
						if (scrolling == false) {
							uiHandler.sendEmptyMessage(6);
						}
					}
				}
			} catch (Exception e) {
			}
		}
			break;
		// Runs after each successful channel load, building new batches from the adapter's current
		// channels.
		case 16:
			// 将电台分批，依次请求歌曲信息
			ArrayList<RadioEntry> channels = adapter.getChannels();
			if (channels != null && channels.size() > 0) {
				keyBatches = buildKeyBatches(channels);
				if (keyBatches.size() > 0) {
					this.workerHandler.sendEmptyMessage(5);
				}
			}
		default:
			break;
		}
	}

	/**
	 * 构造请求的查询条件，每批最多40个电台
	 */
	private ArrayList<String> buildKeyBatches(ArrayList<RadioEntry> radios) {
		try {
			keyBatches = new ArrayList<String>();

			// For example, 95 channels give count 2 and extra 15, so three keys of 40, 40 and 15
			// radio keys and batchCount 3; 80 channels give two keys and batchCount 2.
			totalCount = radios.size();
			int count = totalCount / 40;
			int extra = totalCount % 40;

			for (int i = 0; i < count; i++) {
				StringBuffer sb_ids = new StringBuffer();
				for (int j = 0; j < 40; j++) {
					RadioEntry channel = radios
							.get(i * 40 + j);
					sb_ids.append(String.valueOf(channel.getRadioKey())).append(
							"*");
				}
				// Removes the trailing "*" so keys are separated only between entries.
				sb_ids.deleteCharAt(sb_ids.length() - 1);
				keyBatches.add(sb_ids.toString());
			}

			if (extra > 0) {
				StringBuffer sb_ids = new StringBuffer();
				for (int j = 0; j < extra; j++) {
					RadioEntry channel = radios
							.get(count * 40
									+ j);
					sb_ids.append(String.valueOf(channel.getRadioKey())).append(
							"*");
				}
				sb_ids.deleteCharAt(sb_ids.length() - 1);
				keyBatches.add(sb_ids.toString());
				batchCount = count + 1;
			} else {
				batchCount = count;
			}
		} catch (Exception e) {
		}
		return keyBatches;
	}

	/**
	 * 播放电台
	 */
	private void playRadio(int position, NearRadioAdapter adapter) {
		// The position is in the adapter's list; the index passed to togglePlay is the same
		// entry's place in the original channel list, matched by radio key, and the adapter
		// position is kept when no key matches.
		RadioEntry entry = adapter.getChannel(position);
		final ArrayList<RadioEntry> radioList = new ArrayList<RadioEntry>();
		radioList.addAll(this.adapter.getOriginalChannels());
		int index = position;
		for (int i = 0; i < radioList.size(); i++) {
			if (entry.getRadioKey() == radioList.get(i).getRadioKey()) {
				index = i;
				break;
			}
		}
		RadioPlaylistManager.getInstance().togglePlay(this.getActivity(),
				radioList, index);
	}

	/**
	 * Public entry point for reloading visible song names; replacing any queued message 7 keeps at
	 * most one pending.
	 */
	public void refreshVisibleSongs() {
		if (this.workerHandler != null) {
			this.workerHandler.removeMessages(7);
			this.workerHandler.sendEmptyMessage(7);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fm_refresh_img || id == R.id.fm_near_no_radio_layout) {
			this.showLoading();
			// The loading view is shown at once, and the check runs 100 ms later on the clicked
			// view's queue.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					// With a network but online mode off, only the offline tip is shown; otherwise
					// loadRadios runs, which itself shows the refresh view when there is no
					// network.
					if (NetworkUtil.isNetworkAvailable(FmNearFragment.this
							.getActivity()) && !CommonSettings.isOnlineMode()) {
						AppUtils.showOfflineTip(FmNearFragment.this.getActivity());
						FmNearFragment.this.showRefresh();
					} else {
						FmNearFragment.this.loadRadios();
					}
				}
			}, 100);
		} else if (id == R.id.fm_near_search_radio) {
			// Built at each click, so it searches the province the tab shows now.
			searchDialog = new RadioSearchDialog(this.getActivity(),
					getCategory().getId(), FMMainFragment.instance
							.getRootLayout(), true);
			searchDialog.show();
			// Two usage events are reported for each search click.
			KpiReporter.getInstance(this.getActivity()).report(4, 0L, 0L, 0, 0);
			KpiReporter.getInstance(this.getActivity()).report(7, 0L, 0L, 0, 0);
		}
	}

	/**
	 * showLoading, showRefresh and showList each leave exactly one of the four state views
	 * visible.
	 */
	private void showLoading() {
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.refreshLayout.setVisibility(View.GONE);
		this.listView.setVisibility(View.GONE);
		this.noRadioLayout.setVisibility(View.GONE);
	}

	private void showRefresh() {
		this.loadingLayout.setVisibility(View.GONE);
		this.refreshLayout.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.GONE);
		this.noRadioLayout.setVisibility(View.GONE);
	}

	private void showList() {
		// Scrolls back to the first row each time a fresh channel list is shown.
		this.listView.setSelection(0);
		this.loadingLayout.setVisibility(View.GONE);
		this.refreshLayout.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);
		this.noRadioLayout.setVisibility(View.GONE);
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
		// Stops playback callbacks, which would otherwise post UI messages to a destroyed
		// fragment.
		PlaybackServiceProxy.removePlayStateListener(playerCallback);
		if (locationReceiver != null) {
			// Android throws IllegalArgumentException when the receiver is not registered, so the
			// error is swallowed.
			try {
				this.getActivity().unregisterReceiver(locationReceiver);
			} catch (Exception e) {
			}
		}
		if (imageLoader != null) {
			imageLoader.clearCache();
			imageLoader.closeCache();
		}
	}

	/**
	 * ***************************************************************************
	 * Listeners.
	 * ***************************************************************************
	 */

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Subtracting one skips the search header, so the position becomes a channel index in
			// the adapter.
			playRadio(position - 1, adapter);
			KpiReporter.getInstance(FmNearFragment.this
					.getActivity()).report(7, 0L, 0L, 0,
					0);
		}
	};

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// When scrolling stops, the visible rows' songs are reloaded after 2000 ms if a
			// network is available; a new touch scroll cancels that pending task.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				if (NetworkUtil.isNetworkAvailable(FmNearFragment.this.getActivity())) {
					FmNearFragment.this.workerHandler.postDelayed(visibleRefreshTask, 2000);
				}
				imageLoader.resumeWork();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				FmNearFragment.this.workerHandler.removeCallbacks(visibleRefreshTask);
				imageLoader.resumeWork();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				// Image loading is paused only while flinging and resumes on idle or touch scroll.
				imageLoader.pauseWork();
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaltatro.fm.locatinchange".equals(action)) {
				// The reload runs 600 ms later on the UI handler; it reads the province again and
				// stores the looked-up category.
				FmNearFragment.this.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String userProvince = MessagePrefs.getInstance()
								.getUserProvince();
						if (TextUtils.isEmpty(userProvince)) {
							userProvince = "北京";
						}
						setCategory(CategoryDao.getInstance()
								.getCategoryByProvince(userProvince));
						if (category != null) {
							// The batch index is reset before reloading so song batching starts
							// from the first batch of the new list.
							batchIndex = 0;
							loadRadios();
						}
					}
				}, 600);
			} else if ("KG_ACTION_COLLECT_DATA".equals(action)) {
				if (adapter != null) {
					// The collect flag defaults to false and the source page to 0 when the
					// broadcast omits them.
					adapter.updateCollectState(intent.getBooleanExtra("collect", false),
							intent.getIntExtra(
									"KG_COLLECT_FROM_WHERE_PAGE", 0));
				}
			}
		}
	};

	/**
	 * Posted with a delay on the worker handler, so the same instance can be removed again with
	 * removeCallbacks when scrolling restarts.
	 */
	private final Runnable visibleRefreshTask = new Runnable() {

		@Override
		public void run() {
			FmNearFragment.this.workerHandler.removeMessages(7);
			FmNearFragment.this.workerHandler.sendEmptyMessage(7);
		}
	};
	public void scrollToTop(){
		if(listView != null){
			listView.setSelection(0);
		}
	}
	
	public void reloadIfNeeded(){
		// Reloads only from the refresh state with the list hidden, a network available, and
		// either wifi or online mode.
		if(this.refreshLayout!=null && this.refreshLayout.getVisibility()==View.VISIBLE &&
				this.listView!=null && this.listView.getVisibility()==View.GONE 
				&& NetworkUtil.isNetworkAvailable(FmNearFragment.this.getActivity())
				&& ("wifi".equals(NetworkUtil.getNetworkType(getActivity()))
						|| CommonSettings.isOnlineMode())){
			this.showLoading();
			this.loadRadios();
			
		}
	}
	
	/**
	 * Binder callback from the playback service; playing, pause, completion and error each become
	 * a UI message that redraws the list, while the buffering callbacks only log.
	 */
	private class PlayerCallback extends IFmPlayStateListener.Stub {

		@Override
		public void onBufferingStart() throws RemoteException {
			Log.d("xhc","onBufferingStart");
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
			Log.d("xhc","onBufferingEnd");
		}

		@Override
		public void onPlay() throws RemoteException {
			Log.d("xhc","onPlay");
			FmNearFragment.this.sendEmptyUiMessage(13140);
		}

		@Override
		public void onCompletion() throws RemoteException {
			Log.d("xhc","onCompletion");
			FmNearFragment.this.sendEmptyUiMessage(13144);
		}

		@Override
		public void onError(
				int what) throws RemoteException {
			Log.d("xhc","onError");
			FmNearFragment.this.sendEmptyUiMessage(13145);
		}

		@Override
		public void onPause() throws RemoteException {
			Log.d("xhc","onPause");
			FmNearFragment.this.sendEmptyUiMessage(13141);
		}
		
	}
	
}
