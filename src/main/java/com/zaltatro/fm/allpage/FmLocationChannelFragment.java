/*
 * Shows the radio channels of one category passed in the fragment arguments, and fills in each
 * channel's current song name. Loading runs as a chain of handler messages: the worker fetches
 * channels (66), the UI side adds them and shows the list (68), the worker splits channel keys
 * into batches (80), and each batch is loaded on the worker (69) and redrawn on the UI side (81),
 * which advances batchIndex and asks for the next batch. An idle scroll, a refresh broadcast or a
 * playback state change triggers a smaller refresh of the visible rows or of the whole list. The
 * listener, receiver and image cache set up at start are released in onDestroy.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.nearpage.NearRadioAdapter;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.radio.ChannelResponse;
import com.zaltatro.fm.radio.LocationChannelLoader;
import com.zaltatro.fm.radio.SongLoader;
import com.zaltatro.fm.statistics.KpiReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class FmLocationChannelFragment extends FmBaseWorkerFragment implements View.OnClickListener {
	private View rootView;
	private ImageButton backButton;
	private TextView titleText;
	private ImageButton menuButton;
	private ListView listView;
	private View loadingLayout;
	private View refreshLayout;
	private ImageView refreshImg;
	private View noRadioLayout;
	private View contentLayout;
	private NearRadioAdapter adapter;
	private RadioCallback radioCallback;
	private String cityName;
	/**
	 * These hold one "*"-joined key string per batch of up to 40 channels, filled by
	 * buildSongKeys. batchIndex is the next batch to load and batchCount is how many batches
	 * exist.
	 */
	private ArrayList<String> songKeys;
	private int batchIndex;
	private int batchCount;
	private int totalCount;
	private ImageFetcher imageloader;
	private Boolean scrolling = false;
	private Category category;
	
	public Category getCategory() {
		return category;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The category arrives as the Parcelable that FmProvinceFragment puts under this key. When
		// it is absent, loadRadios shows the refresh layout instead of loading.
		category = (Category) getArguments().get("fm_location_category");
		
		rootView = inflater.inflate(R.layout.fm_fragment_location, container,false);
		contentLayout = rootView.findViewById(R.id.fm_location_content);
		listView = (ListView) rootView.findViewById(R.id.fm_location_listview);
		loadingLayout = rootView.findViewById(R.id.fm_location_loading_layout);
		refreshLayout = rootView.findViewById(R.id.fm_location_refresh_layout);
		refreshImg = (ImageView) rootView.findViewById(R.id.fm_refresh_img);
		noRadioLayout = rootView.findViewById(R.id.fm_location_no_radio_layout);
		backButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_back_image);
		titleText = (TextView) rootView.findViewById(R.id.fm_common_title_txt);
		menuButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_menu);
		return rootView;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHeader();
		
		cityName = SystemUtils.getCityName(getActivity());
		
		imageloader = new ImageFetcher(getActivity(), "fm_radio_image");
		
		adapter = new NearRadioAdapter(this, listView, imageloader,3);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		radioCallback = new RadioCallback();
		// Registered here and removed in onDestroy. Play-state callbacks from the playback service
		// then redraw the list through handleUiMessage.
		PlaybackServiceProxy.addPlayStateListener(radioCallback);
		
		// The loading view covers the list until message 68 or 73 switches the layout.
		showLoading();
		loadRadios();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.fm.msg.refresh.song.info");
		filter.addAction("KG_ACTION_COLLECT_DATA");
		// The receiver is registered on the activity, so onDestroy unregisters it from the same
		// activity.
		getActivity().registerReceiver(receiver, filter);
	}

	// 初始化头部
	private void initHeader() {
		refreshImg.setOnClickListener(this);
		noRadioLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		if(getCategory() != null){
			// A name that already contains the suffix character is shown unchanged; any other name
			// gets that character appended.
			if(getCategory().getName().contains("台")){
				titleText.setText(getCategory().getName());
			}else{
				titleText.setText(getCategory().getName()+"台");
			}
		}
	}
	// 加载电台
	private void loadRadios() {
		if(getCategory() != null){
			// Channels are cleared first so that a reload after a refresh tap does not append to
			// the old list.
			adapter.clearChannels();
			if (NetworkUtil.isNetworkAvailable(getActivity())) {
				// Dropping a pending 66 before sending keeps at most one channel request queued
				// when refresh is tapped repeatedly.
				workerHandler.removeMessages(66);
				workerHandler.sendEmptyMessage(66);
			} else {
				showRefreshLayout();
			}
		}else{
			showRefreshLayout();
		}
	}
	
	// 主线程消息处理
	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
			case 68:
				ChannelResponse channelResponse = (ChannelResponse) msg.obj;
				// A success with a null or empty channel list switches no layout, so the loading
				// view stays visible.
				if (channelResponse.isSuccess()) {
					ArrayList<RadioEntry> channels = channelResponse.getChannels();
					if (channels != null && channels.size() > 0) {
						adapter.addChannels(channels);
						adapter.notifyDataSetChanged();
						showContent();
						// Song names are requested only after the channels are in the adapter,
						// because message 80 builds its keys from adapter.getChannels().
						workerHandler.sendEmptyMessage(80);
					}
				} else {
					showRefreshLayout();
				}
				break;
			case 73:
				showRefreshLayout();
				break;
			case 70:
				adapter.notifyDataSetChanged();
				break;
			case 81:
				adapter.notifyDataSetChanged();
				// The index advances before 69 is requested, which moves the chain to the next
				// batch. The chain ends when 69 finds batchIndex equal to batchCount and sends
				// nothing back.
				batchIndex++;
				workerHandler.sendEmptyMessage(69);
				break;
			// These codes come from RadioCallback and only redraw the rows.
			case 13140:
			case 13144:
			case 13145:
			case 13141:
				refreshAdapter();
				break;
		}
		
	}
	
	// 后台线程消息处理
	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
			case 66:
				// The load runs on the worker because loadChannelsByLocation returns its response
				// directly. Every outcome is handed back to the UI thread as 68 or 73.
				LocationChannelLoader locationChannelLoader = new LocationChannelLoader(getActivity());
				if (getCategory() != null) {
					ChannelResponse response = locationChannelLoader.loadChannelsByLocation(getCategory().getId());
					if (response.isSuccess()) {
						Message message = new Message();
						message.what = 68;
						message.obj = response;
						waitForFragmentFirstStart();
						// Any older undelivered result is dropped, so only this response reaches
						// handleUiMessage.
						uiHandler.removeMessages(68);
						uiHandler.sendMessage(message);
					} else {
						uiHandler.sendEmptyMessage(73);
					}
				} else {
					uiHandler.sendEmptyMessage(73);
				}
				
				break;
			
			case 80:
				ArrayList<RadioEntry> builderChannels = adapter.getChannels();
				if (builderChannels != null && builderChannels.size() > 0) {
					// buildSongKeys also resets batchIndex to 0, so a reload starts the batch
					// chain again from the first batch.
					songKeys = buildSongKeys(builderChannels);
					if (songKeys.size() > 0) {
						workerHandler.sendEmptyMessage(69);
					}
				}
				break;
			case 69:
				try {
					ArrayList<RadioEntry> allChannels = adapter.getChannels();
					// A finished index, missing keys or an empty key string ends the chain here,
					// because no 81 is sent.
					if(batchIndex < batchCount && songKeys != null && allChannels != null && allChannels.size() > 0){
						String keys = songKeys.get(batchIndex);
						if (!TextUtils.isEmpty(keys)) {
							// The map is looked up by radio key. Each batch's songs are matched
							// against every channel, and a channel not in the map keeps its
							// earlier song name.
							HashMap<Long, SongEntry> songMap = SongLoader.getInstance().loadSongs(keys);
							int numberOfChannel = allChannels.size();
							if (numberOfChannel > 0) {
								for (int i = 0; i < numberOfChannel; i++) {
									RadioEntry channel = allChannels.get(i);
									SongEntry song = songMap.get(channel.getRadioKey());
									if (song != null) {
										channel.setSongName(song.getSongName());
									}
								}
								uiHandler.sendEmptyMessage(81);
							}
						}
					}
				} catch (Exception e) {
					// A failed batch keeps its old song names; the chain still moves on.
					uiHandler.sendEmptyMessage(81);
				}
				break;
			case 71:
				try {
					// Refreshes song names only for the rows on screen. It is triggered by the
					// delayed idle-scroll task or by the refresh broadcast.
					if (listView != null && adapter != null) {
						int firstVisiblePosition = listView.getFirstVisiblePosition();
						// Rows from the first to the last visible position are queried. For
						// example, visible rows 3..12 send the ids of rows 3..12.
						int lastVisiblePosition = listView.getLastVisiblePosition();

						ArrayList<RadioEntry> oneBatchChannels = adapter.getChannels();
						if (oneBatchChannels == null || oneBatchChannels.size() <= 0) {
							return;
						} else {
							StringBuffer oneBatchBuffer = new StringBuffer();
							for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
								long channelId = oneBatchChannels.get(i).getRadioKey();
								oneBatchBuffer.append(channelId).append("*");
							}
							// Drops the trailing "*". With keys 10, 11 and 12 the string becomes
							// 10*11*12.
							oneBatchBuffer.deleteCharAt(oneBatchBuffer.length() - 1);

							String oneBatchKeys = oneBatchBuffer.toString();
							if (!TextUtils.isEmpty(oneBatchKeys)) {
								HashMap<Long, SongEntry> songMap = SongLoader.getInstance().loadSongs(oneBatchKeys);
								int numberOfChannel = oneBatchChannels.size();
								if (numberOfChannel > 0) {
									for (int i = 0; i < numberOfChannel; i++) {
										RadioEntry channel = oneBatchChannels.get(i);
										SongEntry song = songMap.get(channel.getRadioKey());
										if (song != null) {
											channel.setSongName(song.getSongName());
										}
									}
									if (!scrolling) {
										uiHandler.sendEmptyMessage(70);
									}
								}
							}
						}

					}
				} catch (Exception e) {
				}
				break;
		}
	}

	/**
	 * Splits the channel ids into "*"-joined batches of at most 40 and sets batchCount. For
	 * example, 95 channels give batches of 40, 40 and 15 with batchCount 3, and 80 channels give
	 * two batches with batchCount 2. The songKeys field is replaced here as well, and batchIndex
	 * starts again from the first batch.
	 */
	private ArrayList<String> buildSongKeys(ArrayList<RadioEntry> channels) {
		try {
			songKeys = new ArrayList<String>();
			batchIndex = 0;
			totalCount = channels.size();
			int number = totalCount / 40;
			int residue = totalCount % 40;

			for (int i = 0; i < number; i++) {
				StringBuffer songBuffer = new StringBuffer();
				for (int j = 0; j < 40; j++) {
					songBuffer.append(String.valueOf(channels.get(i* 40+ j).getRadioKey())).append("*");
				}
				// Removes the last "*" so the string ends with a key.
				songBuffer.deleteCharAt(songBuffer.length() - 1);
				songKeys.add(songBuffer.toString());
			}

			if (residue > 0) {
				StringBuffer songBuffer = new StringBuffer();
				for (int k = 0; k < residue; k++) {
					songBuffer.append(String.valueOf(channels.get(number* 40+ k).getRadioKey())).append("*");
				}
				songBuffer.deleteCharAt(songBuffer.length() - 1);
				songKeys.add(songBuffer.toString());
				batchCount = number + 1;
			} else {
				batchCount = number;
			}
		} catch (Exception e) {
		}
		
		// After an exception the partly filled list is returned, and batchCount keeps its earlier
		// value.
		return songKeys;
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped channel is played first, and then a report is sent through KpiReporter.
			playRadio(position,adapter);
			KpiReporter.getInstance(getActivity()).report(7,0,0,0,0);
		}
	};
	
	/**
	 * The tapped position refers to the adapter's channel list. It is remapped to the index of the
	 * entry with the same radio key in getOriginalChannels, and stays unchanged if no key matches.
	 * The playlist manager receives a new list that holds those original entries.
	 */
	private void playRadio(int position,NearRadioAdapter adapter) {
		RadioEntry radioEntry = adapter.getChannel(position);
		ArrayList<RadioEntry> channels = new ArrayList<RadioEntry>();
		channels.addAll(this.adapter.getOriginalChannels());
		for(int i =0;i<channels.size();i++){
			if(radioEntry.getRadioKey() == channels.get(i).getRadioKey()){
				position = i;
				break;
			}
		}
		RadioPlaylistManager.getInstance().togglePlay(getActivity(), channels, position);
	}
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Song names for the visible rows are refreshed two seconds after the list
					// comes to rest, and only if the network is up.
					if (NetworkUtil.isNetworkAvailable(getActivity())) {
						workerHandler.postDelayed(delayedLoadTask, 2 * 1000);
					}
					imageloader.resumeWork();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// Touching the list again cancels that pending refresh, so the refresh fires
					// only after a full two-second rest.
					workerHandler.removeCallbacks(delayedLoadTask);
					imageloader.resumeWork();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					// Image loading pauses during a fling and resumes on a touch or a rest.
					imageloader.pauseWork();
					break;
				default:
					break;
			}
		}
	};

private Runnable delayedLoadTask = new Runnable() {
	@Override
	public void run() {
		// Removing a queued 71 first keeps at most one visible-row refresh pending.
		workerHandler.removeMessages(71);
		workerHandler.sendEmptyMessage(71);
	}
};

	/**
	 * Receives binder callbacks from the playback service. Each callback forwards a message to the
	 * UI thread instead of touching views directly, and buffering start and end are ignored.
	 */
	private class RadioCallback extends IFmPlayStateListener.Stub {
		@Override
		public void onBufferingStart() throws RemoteException {
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
		}

		@Override
		public void onCompletion() throws RemoteException {
			sendEmptyUiMessage(13140);
		}

		@Override
		public void onPause() throws RemoteException {
			sendEmptyUiMessage(13144);
		}

		@Override
		public void onError(int error) throws RemoteException {
			sendEmptyUiMessage(13145);
		}

		@Override
		public void onPlay() throws RemoteException {
			sendEmptyUiMessage(13141);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The refresh image and the empty view both retry. After 100 ms, a logged-out user on a
		// working network gets a login prompt and the refresh layout. Every other case reloads,
		// and loadRadios itself shows the refresh layout when offline.
		if (id == R.id.fm_refresh_img || id == R.id.fm_location_no_radio_layout) {
			showLoading();
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (NetworkUtil.isNetworkAvailable(getActivity()) && !LoginChecker.isLoggedIn()) {
						AppUtils.showLoginPrompt(getActivity());
						showRefreshLayout();
					} else {
						loadRadios();
					}
				}
			}, 100);
		} else if(id == R.id.fm_common_title_back_image){
			finish(true);
		} else if(id == R.id.fm_common_title_menu){
			showMenu(true);
		}
	}
	
	/**
	 * Each of these three helpers makes one layout visible and hides the other three.
	 */
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showRefreshLayout() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showContent() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		noRadioLayout.setVisibility(View.GONE);
	}
	
	private void refreshAdapter(){
		adapter.notifyDataSetChanged();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaltatro.fm.msg.refresh.song.info".equals(action)) {
				workerHandler.removeMessages(71);
				workerHandler.sendEmptyMessage(71);
			} else if ("KG_ACTION_COLLECT_DATA".equals(action)){
				if (adapter != null) {
					// When the sender omits the extras, their defaults false and 0 are passed.
					adapter.updateCollectState(intent.getBooleanExtra("collect", false), intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what onActivityCreated set up: the adapter, the play-state listener, the receiver
		// and the image cache.
		if (adapter != null) {
			adapter.release();
		}
		
		PlaybackServiceProxy.removePlayStateListener(radioCallback);
		
		if (receiver != null) {
			try {
				// Any exception from unregistering, such as for a receiver that was never
				// registered, is ignored.
				getActivity().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		
		if (imageloader != null) {
			imageloader.clearCache();
			imageloader.closeCache();
		}
	}

}
