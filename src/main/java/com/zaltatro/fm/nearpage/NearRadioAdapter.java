/*
 * Binds a list of radio channels to rows that show cover, play mark, name, frequency, listener
 * count, program and current song, each with a hidden panel of collect, program and share actions.
 * A tap on the arrow button or a long press on a row calls toggleExpand, which updates
 * expandedPosition, asks ListItemExpander to animate and redraws. getView then shows the panel
 * only for expandedPosition, except on rows still animating. Each panel action first collapses its
 * row and runs most of its work after a short delay. Collect labels are read from CollectManager,
 * and updateCollectState redraws on changes made by other pages.
 */
package com.zaltatro.fm.nearpage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.GraphicsUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;
import com.zaltatro.fm.share.FmPlayShareActivity;
import com.zaltatro.fm.util.DeviceUtils;

import java.util.ArrayList;

public class NearRadioAdapter extends BaseAdapter {

	private final AbsFrameworkFragment fragment;

	private final Context context;
	private final LayoutInflater layoutInflater;
	private final ArrayList<RadioEntry> channels;
	/**
	 * Filled and cleared together with channels; within this class one is never changed without
	 * the other.
	 */
	private final ArrayList<RadioEntry> originalChannels;
	private final ImageFetcher imageLoader ;
	private final ListView listView;
	/**
	 * Data position of the row whose panel is open, or -1 for none; only toggleExpand and
	 * collapseItem change it.
	 */
	private int expandedPosition = -1;
	/**
	 * Passed with each collect save, and compared in updateCollectState to tell this page's own
	 * changes from those of others.
	 */
	private int pageTag;
	private BitmapDrawable defaultLogo;
	/**
	 * Holds the play animation of the most recently bound row that shows the play mark.
	 */
	private AnimationDrawable playingAnimation;

	public NearRadioAdapter(AbsFrameworkFragment fragment,ListView listView,ImageFetcher kgImageLoader,int pageTag) {
		this.fragment = fragment;
		context = fragment.getActivity();
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		channels = new ArrayList<RadioEntry>();
		originalChannels = new ArrayList<RadioEntry>();
		imageLoader = kgImageLoader;
		this.listView = listView;
		this.pageTag = pageTag;
		listView.setOnItemLongClickListener(itemLongClickListener);
		// Placeholder logo: decoded once, scaled to a square of the channel image width and
		// rounded, then handed to every cover load in getView.
		Bitmap defaultLogoBitmap = BitmapFactory.decodeResource(context
				.getResources(), R.drawable.fm_play_default_logo);

		defaultLogoBitmap = GraphicsUtil.scaleBitmap(
				defaultLogoBitmap,
				context.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width),
				context.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width));

		defaultLogoBitmap = GraphicsUtil.getRoundedCornerBitmap(defaultLogoBitmap,
				context.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_round));
		defaultLogo = new BitmapDrawable(defaultLogoBitmap);
	}

	/**
	 * Appends to both lists and ignores a null list. It does not notify the list, so rows update
	 * only on the next notifyDataSetChanged.
	 */
	public void addChannels(ArrayList<RadioEntry> channelList) {
		if(channelList != null){
			channels.addAll(channelList);
			originalChannels.addAll(channelList);
		}
	}
	/**
	 * Returns the live list rather than a copy, so changes made through it alter what getCount and
	 * getView see.
	 */
	public synchronized ArrayList<RadioEntry> getChannels(){
		return channels;
	}
	public synchronized ArrayList<RadioEntry> getOriginalChannels(){
		return originalChannels;
	}

	public void clearChannels() {
		channels.clear();
		originalChannels.clear();
	}

	/**
	 * Empties both lists and drops the placeholder logo.
	 */
	public void release(){

		if(channels != null)
			channels.clear();
		if(originalChannels != null)
			originalChannels.clear();
        if(defaultLogo != null)
            defaultLogo = null;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	public RadioEntry getChannel(int position) {
		return channels.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with a channel when the data changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final RadioEntry radioEntry = channels.get(position);

		final ViewHolder cache;
		// A new row is inflated with no parent, and its views are looked up once into a ViewHolder
		// stored as the tag; recycled rows reuse it.
		if (convertView == null) {
			cache = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.fm_listview_item_test, null);
			cache.cover = (ImageView) convertView.findViewById(R.id.fm_near_img);
			cache.playMark = (ImageView) convertView.findViewById(R.id.fm_near_play_mark);
			cache.channelName = (TextView)convertView.findViewById(R.id.fm_near_channel_name);
			cache.channelHz = (TextView)convertView.findViewById(R.id.fm_near_channel_hz);
			cache.programName = (TextView)convertView.findViewById(R.id.fm_near_program_name);
			cache.songName = (TextView)convertView.findViewById(R.id.fm_near_song_name);
			cache.songIcon = (ImageView)convertView.findViewById(R.id.fm_near_song_icon);
			cache.moreButton = (ImageView)convertView.findViewById(R.id.fm_near_more_btn_view);
			cache.childPanel = convertView.findViewById(R.id.fm_list_item_child_view);
			cache.collectButton = (TextView)convertView.findViewById(R.id.fm_near_collect);
			cache.showProgramButton = (TextView)convertView.findViewById(R.id.fm_near_show_program);
			cache.shareButton = (TextView)convertView.findViewById(R.id.fm_near_share);
			convertView.setTag(cache);
		} else {
			cache = (ViewHolder) convertView.getTag();
		}

		// Listeners are set again on each bind, because a recycled row's old listeners capture the
		// position and entry it showed before.
		cache.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listView != null) {
					toggleExpand(position, listView, cache.collectButton,radioEntry);
					KpiReporter.getInstance(context).report(7,0L,0L,0,0);
				}

			}
		});

		// The channel playing now shows the running animation. The current channel, paused while
		// the player is in use, shows it stopped. Every other row hides the mark.
		if(PlaybackServiceProxy.isPlaying() && PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey()){
			cache.playMark.setBackgroundResource(R.drawable.fm_channel_play_anim);
			playingAnimation = (AnimationDrawable) cache.playMark.getBackground();
			playingAnimation.start();
			cache.playMark.setVisibility(View.VISIBLE);
		}else if (PlaybackServiceProxy.isCurrentUsePlayer() && !PlaybackServiceProxy.isPlaying() && PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey()){
			cache.playMark.setBackgroundResource(R.drawable.fm_channel_play_anim);
			cache.playMark.setVisibility(View.VISIBLE);
			playingAnimation = (AnimationDrawable) cache.playMark.getBackground();
			playingAnimation.stop();
		}else{
			cache.playMark.setVisibility(View.GONE);
		}
		cache.playMark.setTag(radioEntry.getRadioKey());
		cache.channelName.setText(radioEntry.getChannelName());

		// An empty frequency makes the view INVISIBLE rather than GONE, so it still takes its
		// space in the row.
		if(!TextUtils.isEmpty(radioEntry.getFrequency())){
			cache.channelHz.setText("FM "+radioEntry.getFrequency());
			cache.channelHz.setVisibility(View.VISIBLE);
		}else{
			cache.channelHz.setVisibility(View.INVISIBLE);
		}

		// Listener counts above 99999 are capped: 123456 is shown as 99999+ followed by the fixed
		// suffix. An empty program name is replaced by a fixed label after the separator.
		if(TextUtils.isEmpty(radioEntry.getProgramName()))
			if(radioEntry.getListenerCount() > 99999){
				cache.programName.setText("99999+人在听"+"  |  "+"直播节目");
			}else {
				cache.programName.setText(radioEntry.getListenerCount()+"人在听"+"  |  "+"直播节目");
			}
		else{
			if(radioEntry.getListenerCount() > 99999){
				cache.programName.setText("99999+人在听"+"  |  "+radioEntry.getProgramName());
			}else {
				cache.programName.setText(radioEntry.getListenerCount()+"人在听"+"  |  "+radioEntry.getProgramName());
			}
		}
		// An empty song name shows fixed placeholder text and hides the song icon.
		if(TextUtils.isEmpty(radioEntry.getSongName())){
			cache.songName.setText("暂无歌曲");
			cache.songIcon.setVisibility(View.GONE);
		}else{
			cache.songName.setText(radioEntry.getSongName());
			cache.songIcon.setVisibility(View.VISIBLE);
		}

		// The cover loads from the entry's image URL, with the rounded placeholder made in the
		// constructor.
		imageLoader.loadImage( radioEntry.getImageUrl(), cache.cover ,DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round),
				DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round), 0xffc9c9c9,
				1,defaultLogo);

		cache.collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Collect toggles on the state read at click time. The row collapses and the
				// label, icon and toast change at once, while the save itself runs 300 ms later
				// from the clicked view.
				if(CollectManager.getInstance().isCollected(radioEntry.getRadioKey())){
					collapseItem(position, listView);
					cache.collectButton.setText("收藏");
					cache.collectButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null);
					Toast.makeText(context.getApplicationContext(),R.string.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							CollectManager.getInstance().saveCollect(radioEntry, false, pageTag);
						}
					},300L);

					KpiReporter.getInstance(context).report(5,0L,0L,0,2);
				}else{
					collapseItem(position, listView);
					cache.collectButton.setText("已收藏");
					cache.collectButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null);
					Toast.makeText(context.getApplicationContext(),R.string.fm_collect_success_tip, Toast.LENGTH_SHORT).show();
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							CollectManager.getInstance().saveCollect(radioEntry, true,pageTag);
						}
					},300L);

					KpiReporter.getInstance(context).report(5,0L,0L,0,1);
				}

			}
		});

		// Collapses first. A logged-in user then gets the program page with the channel's name and
		// key after 350 ms; anyone else gets a login prompt at once.
		cache.showProgramButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseItem(position, listView);
				if(!LoginChecker.isLoggedIn()){
					AppUtils.showLoginPrompt(context);
				}else{
					final Bundle bundle = new Bundle();
					bundle.putString("radioName",radioEntry.getChannelName());
					bundle.putLong("radioKey", radioEntry.getRadioKey());
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							fragment.startFragment(ProgramFragment.class,bundle);
						}
					},350L);
				}

			}
		});

		// Share also collapses first, and after 300 ms calls shareChannel, which checks the
		// network and login again.
		cache.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseItem(position, listView);
				if(!LoginChecker.isLoggedIn()){
					AppUtils.showLoginPrompt(context);
				}else{
					if(radioEntry != null){
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								shareChannel(radioEntry);
							}
						},300L);
					}

				}
			}
		});

		// The expanded row's collect label follows its own channel.
		if (expandedPosition == position) {
			if(CollectManager.getInstance().isCollected(radioEntry.getRadioKey())){
				cache.collectButton.setText("已收藏");
				cache.collectButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null);
			}else{
				cache.collectButton.setText("收藏");
				cache.collectButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null);
			}

			// while an item animates, the animation owns its panel state
			if (!ListItemExpander.isAnimating(position)) {
				cache.childPanel.setVisibility(View.VISIBLE);
				GraphicsUtil.rotateView(cache.moreButton, 180.0F);
			}
		} else {
			// Rows that are not expanded are closed here, which also closes a panel left open on a
			// recycled view.
			if (!ListItemExpander.isAnimating(position)) {
				cache.childPanel.setVisibility(View.GONE);
				GraphicsUtil.rotateView(cache.moreButton, 0.0F);
			}
		}

		return convertView;
	}

	/**
	 * Opens the share activity with the entry only when the network is up and the user is logged
	 * in; otherwise it shows a toast or a login prompt.
	 */
	private void shareChannel(RadioEntry radioEntry){
		if (!NetworkUtil.isNetworkAvailable(context.getApplicationContext())) {
			Toast.makeText(context,context.getString(R.string.comm_no_network), Toast.LENGTH_SHORT).show();
		} else if (!LoginChecker.isLoggedIn()) {
			AppUtils.showLoginPrompt(context);
		} else {
			Intent intent = new Intent(context, FmPlayShareActivity.class);
			intent.putExtra("from_play_page", false);
			intent.putExtra("play_page_screenshot_path", "fm_path");
			intent.putExtra("radioEntry", radioEntry);
			context.startActivity(intent);
		}
	}

	/**
	 * Works out which row opens and which closes. With row 2 open, a tap on 5 gives expandPos 5
	 * and collapsePos 2; a tap on 2 gives -1 and 2; with none open, a tap on 5 gives 5 and -1. The
	 * animation starts before notifyDataSetChanged, so where it records its positions the rebind
	 * already sees both rows as animating.
	 */
	private void toggleExpand(int position, ListView listView,TextView collectView,RadioEntry radioEntry) {
		if(position >= 0 && position <= getCount()){
			int expandPos = -1;
			int collapsePos = -1;
			if (position != expandedPosition) {
				if (expandedPosition >= 0) {
					collapsePos = expandedPosition;
				}
				expandPos = position;
				expandedPosition = expandPos;
			} else {
				collapsePos = position;
				expandedPosition = -1;
			}
			// The collect label is refreshed from CollectManager.
			if(radioEntry != null && collectView != null){
				if(CollectManager.getInstance().isCollected(radioEntry.getRadioKey())){
					collectView.setText("已收藏");
					collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null);
				}else{
					collectView.setText("收藏");
					collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null);
				}
			}
			ListItemExpander.animateExpansion(expandPos, collapsePos, listView);
			notifyDataSetChanged();
		}
	}

	/**
	 * Animates the given row closed whether or not it was the open one, then clears
	 * expandedPosition and redraws.
	 */
	private void collapseItem(int position, ListView listView) {
		if (position >= 0) {
			ListItemExpander.animateExpansion(-1, position, listView);
			expandedPosition = -1;
		}
		notifyDataSetChanged();
	}

	/**
	 * A change tagged with this adapter's own pageTag is already shown. Any other tag redraws the
	 * list.
	 */
	public void updateCollectState(boolean isCollect,int sourcePageTag){
		if(sourcePageTag != pageTag){
			notifyDataSetChanged();
		}
	}

	/**
	 * The position from the list includes headers, so they are subtracted. The press counts as
	 * handled only for a data row; header and footer rows fall through.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean handled = false;
			position -= listView.getHeaderViewsCount();

			TextView collectView = (TextView)view.findViewById(R.id.fm_near_collect);
			if (position >= 0 && position < getCount()) {
				toggleExpand(position, listView, collectView,channels.get(position));
				handled = true;
			}

			return handled;
		}
	};

	/**
	 * Views of one row, found once when it is inflated and kept as the row's tag.
	 */
	static class ViewHolder {
		ImageView cover;
		ImageView playMark;
		TextView channelName;
		TextView channelHz;
		TextView programName;
		TextView songName;
		ImageView songIcon;
		ImageView moreButton;
		View childPanel;
		TextView collectButton;
		TextView showProgramButton;
		TextView shareButton;

	}



}
