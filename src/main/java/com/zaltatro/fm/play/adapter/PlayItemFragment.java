/*
 * Renders one page of the play pager: the radio logo, channel name, frequency, program and anchor,
 * plus a frame animation over the logo while that radio's channel plays. onCreate reads the
 * arguments from newInstance and onCreateView binds the views. Only when an index was passed does
 * onActivityCreated lay out the page, add a play-state listener to the service and register a
 * broadcast receiver; onDestroy removes both. Play-state events become message codes handled in
 * handleUiMessage, and both that handler and the receiver act only when the page's radio key
 * equals the service's current channel id.
 */
package com.zaltatro.fm.play.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.DisplayUtil;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.play.FlowQualityDialog;
import com.zaltatro.fm.poll.PollManager;
import com.zaltatro.fm.util.DeviceUtils;

public class PlayItemFragment extends FmBaseWorkerFragment implements View.OnClickListener {

	private boolean receiverRegistered;
	private PlayStateCallback playStateCallback;
	private ImageView bgImage = null;
	private NetworkImageView radioImage;
	private ImageView animImage;
	private View animBackground;
	private TextView frequencyText;
	private TextView radioNameText;
	private TextView programNameText;
	/**
	 * Static, so every page shares the loader passed to the latest newInstance call; loadImage
	 * creates one when it is still null.
	 */
	public static ImageFetcher imageLoader;
	private TextView anchorText;
	private View itemClickView;

	private RadioEntry radioEntry = null;
	/**
	 * Stays -1 until onCreate finds arguments; setup and listener registration are skipped while
	 * it is -1.
	 */
	private int index = -1;
	private final PollManager pollManager = PollManager.getInstance();

	// handler's key
	private final int handlerKeyA = 0x00000001 << 16 | 0x00000001;
	private final int handlerKeyB = 0x00000001 << 16 | 0x00000001;

	private int padding;
	private int imageSize;
	private BitmapDrawable defaultLogo;

	private boolean initialized = false;
	private int loadState = 0;
	/**
	 * Time of the last accepted click in milliseconds; it starts at 0, so the first click always
	 * passes the one-second check.
	 */
	private long lastClickTime;

	/**
	 * Frame animation taken from animImage's background in setupLayout; it is null before that,
	 * which the handler cases check.
	 */
	private AnimationDrawable animation;
	
	public static PlayItemFragment newInstance(int index, RadioEntry entry,ImageFetcher imageLoader) {
		
		PlayItemFragment.imageLoader = imageLoader;
		
		PlayItemFragment fragment = new PlayItemFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putParcelable("radio", entry);
		// Sets the class loader so the RadioEntry parcelable can be unpacked when onCreate reads
		// the arguments.
		args.setClassLoader(RadioEntry.class.getClassLoader());
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * 设置播放动画的全局抑制标记
	 */
	public static boolean animationSuppressed = false;
	/**
	 * The flag is read only when a delayed start fires, so setting it does not stop an animation
	 * that is already running.
	 */
	public static void setAnimationSuppressed(boolean suppressed) {
		PlayItemFragment.animationSuppressed = suppressed;
	}
	
	/**
	 * @return
	 * 播放动画的当前抑制状态
	 */
	public static boolean isAnimationSuppressed() {
		return PlayItemFragment.animationSuppressed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			index = getArguments().getInt("index");
			radioEntry = getArguments().getParcelable("radio");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fm_item_fragment_play, container, false);
		bindViews(view);
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// An index of -1 means no arguments were given, and the page then stays unbound from
		// playback.
		if(getIndex() != -1) {
			setupLayout();
			
			playStateCallback = new PlayStateCallback();
			
			PlaybackServiceProxy.addPlayStateListener(playStateCallback);
			
			registerPlayReceiver();
		}
	}
	
	private void bindViews(View view) {
		bgImage = (ImageView)view.findViewById(R.id.fm_play_radio_img_bg);
		radioImage = (NetworkImageView) view.findViewById(R.id.fm_play_radio_img);
		animImage = (ImageView) view.findViewById(R.id.fm_play_radio_img_anim);
		animBackground = view.findViewById(R.id.fm_play_radio_img_anim_bg);
		frequencyText = (TextView) view.findViewById(R.id.fm_play_radio_hz);
		radioNameText = (TextView) view.findViewById(R.id.fm_play_radio_name);
		programNameText = (TextView) view.findViewById(R.id.fm_play_program_name);
		anchorText = (TextView) view.findViewById(R.id.fm_play_page_anchor_tx);
		itemClickView = view.findViewById(R.id.fm_play_page_item_click);
		itemClickView.setOnClickListener(this);
	}
	
	private void setupLayout() {
		
		// The logo side is a third of getScreenSize's first value less padding on both sides: with
		// 1080 and a padding of 21 px, 360 - 42 = 318, and the background frame is 318 + 42 = 360.
		padding = DisplayUtil.dip2px(context, 7);
		imageSize = (int) (DeviceUtils.getScreenSize(context)[0] / 3.0f - padding * 2);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)radioImage.getLayoutParams();
		layoutParams.width = imageSize;
		layoutParams.height = imageSize;
		radioImage.setImageSize(imageSize, imageSize);
		
		RelativeLayout.LayoutParams bgLayoutParams = (RelativeLayout.LayoutParams)bgImage.getLayoutParams();
		bgLayoutParams.width = imageSize + (padding * 2);
		bgLayoutParams.height = imageSize + (padding * 2);
		
		radioNameText.setText(radioEntry.getChannelName());
		

		animImage.setBackgroundResource(R.drawable.fm_play_channel_play_anim);
		// The AnimationDrawable comes from the background resource just set, and both animation
		// views take the logo's layout params so they overlay it at the same size.
		animation = (AnimationDrawable) animImage.getBackground();
		animImage.setLayoutParams(layoutParams);
		animBackground.setLayoutParams(layoutParams);
		
		setProgramName(radioEntry.getProgramName());
		
		setAnchorText(radioEntry.getCompere(), radioEntry.getProgramName());
		
		if(!TextUtils.isEmpty(radioEntry.getFrequency())) {
			frequencyText.setText("FM" + radioEntry.getFrequency());
			frequencyText.setVisibility(View.VISIBLE);
			frequencyText.getLayoutParams().width = (layoutParams.width);
			// The frequency label spans the logo width and a 3.5th of its height; for example, 318
			// / 3.5 gives 90 after truncation.
			frequencyText.getLayoutParams().height = (int)(layoutParams.height/3.5f);
		} else {
			frequencyText.setVisibility(View.INVISIBLE);
		}
		
		defaultLogo = (BitmapDrawable) getResources().getDrawable(R.drawable.fm_play_default_logo);

		loadImage();
		
		// Starts the animation on a page built while playback is already running, without waiting
		// for a play event.
		if(PlaybackServiceProxy.isPlaying() && animation != null) {
			startAnimationDelayed();
		}

	}

	private void startAnimationDelayed() {
		// The Handler is bound to the calling thread's looper. After 500 ms the play state, the
		// animation and the suppression flag are checked again, so a pause within that delay
		// leaves the animation stopped.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if(PlaybackServiceProxy.isPlaying() && 
						PlayItemFragment.this.animation != null &&
						!PlayItemFragment.isAnimationSuppressed()) {
					PlayItemFragment.this.animation.start();
				}
			}
		}, 500);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void loadImage() {
		String url = DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey());
		// Skips the work when the views are not bound or the fragment is not attached, since
		// getActivity and getResources need an attached fragment.
		if(radioImage != null && isAdded()) {
			if(imageLoader == null) {
				imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
			}
			radioImage.setImageUrl(url, imageLoader);
			radioImage.setImageRound(false);
			radioImage.setImageRoundRect(
					getResources().getDimensionPixelSize(R.dimen.fm_play_img_round), 
					getResources().getDimensionPixelSize(R.dimen.fm_play_img_round));
			imageLoader.loadImage(url, radioImage, defaultLogo, imageSize, imageSize, imageSize, imageSize, false, 0, 0, 
					getResources().getDimensionPixelSize(R.dimen.fm_play_img_round),
					getResources().getDimensionPixelSize(R.dimen.fm_play_img_round));
		}
	}
	
	private String currentProgramName;
	
	public void setProgramName(String programName) {
		if(null == programNameText) {
			return;
		}
		
		// An empty name falls back to the default live-program label, which setAnchorText treats
		// as having no anchor.
		if(TextUtils.isEmpty(programName)) {
			programName = "直播节目";
		}
		
		// The TextView is rewritten only when the name differs from the last one shown.
		if(!programName.equals(currentProgramName)) {
			currentProgramName = programName;
			programNameText.setText("节目: " + currentProgramName);
		}
	}
	
	public void setAnchorText(String anchorName, String programName) {
		if(null == anchorText) {
			return;
		}
		
		// The anchor line is hidden for an empty or default program; otherwise a missing anchor is
		// shown as unknown.
		if(TextUtils.isEmpty(programName) || programName.equals("直播节目")) {
			anchorText.setVisibility(View.INVISIBLE);
		} else {
			if(TextUtils.isEmpty(anchorName)) {
				anchorText.setText("主播：未知");
			} else {
				anchorText.setText("主播：" + anchorName);
			}
			anchorText.setVisibility(View.VISIBLE);
		}
	}
	
	public RadioEntry getRadioEntry() {
		return radioEntry;
	}

	/**
	 * No worker messages are defined, so every code is ignored.
	 */
	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		}
	}

	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 2:
			// Codes come from PlayStateCallback: 2 buffering start (new data), 3 paused, 4 error,
			// 6 completed, 7 playing; 5 (stopped) is folded into 3. Only the page whose radio key matches the current channel
			// reacts.
			if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
				loadImage();
				if(animation != null) {
					startAnimationDelayed();
				}
			}
			break;
		// Pause, stop, error and completion on this channel stop the animation at once; only
		// buffering start and play start it, and they do so through the delayed check.
		case 3:
		case 5:
			if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
				if(animation != null) {
					animation.stop();
				}
			}
			break;
		case 4:
			if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
				if(animation != null) {
					animation.stop();
				}
			}
			break;
		case 6:
			if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
				if(animation != null) {
					animation.stop();
				}
			}
			break;
		case 7:
			if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
				if(animation != null) {
					startAnimationDelayed();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Listener stub registered with PlaybackServiceProxy. Each callback only posts a code through
	 * sendEmptyUiMessage, so the views are touched in handleUiMessage.
	 */
	private class PlayStateCallback extends IFmPlayStateListener.Stub {

		@Override
		public void onBufferingStart() throws RemoteException {
			// A new data source starts buffering: the current channel's page reloads its logo.
			sendEmptyUiMessage(2);
		}

		@Override
		public void onPause() throws RemoteException {
			sendEmptyUiMessage(3);
		}

		@Override
		public void onError(int errno) throws RemoteException {
			sendEmptyUiMessage(4);
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
			// onPlay follows and starts the animation.
		}

		@Override
		public void onCompletion() throws RemoteException {
			sendEmptyUiMessage(6);
		}

		@Override
		public void onPlay() throws RemoteException {
			sendEmptyUiMessage(7);
		}
		
	}

	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.fm_play_page_item_click) {
			// 判断是否为重复点击
			long currentClickTime = System.currentTimeMillis();
			long elapsedTime = currentClickTime - lastClickTime;
			// Clicks less than 1000 ms after the last accepted one are ignored and do not reset
			// lastClickTime, so rapid taps cannot keep extending the block.
			if(elapsedTime < 1000) {
				return;
			}
			lastClickTime = currentClickTime;
			this.getActivity().sendBroadcast(new Intent("com.zaltatro.fm.hide.cntroll.pane"));
			// 动态设置流量模式
			FlowQualityDialog dialog = new FlowQualityDialog(getActivity());
			dialog.show();
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// try recover play animation
		if(null != playStateCallback && null != animation) {
			if(PlaybackServiceProxy.isPlaying()) {
				animation.start();
			} else {
				animation.stop();
			}
		}
    }

	public int getIndex() {
		return index;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the listener and receiver registration made in onActivityCreated.
		PlaybackServiceProxy.removePlayStateListener(playStateCallback);
		if(playStateReceiver != null) {
			this.getActivity().unregisterReceiver(playStateReceiver);
		}
	}

	private void registerPlayReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("fm_play_page_start_animition_action");
		filter.addAction("fm_play_page_stop_animition_action");
		this.getActivity().registerReceiver(playStateReceiver, filter);
	}
	
	private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A start request resyncs the animation to the service's play state, on the matching
			// page only.
			if ("fm_play_page_start_animition_action".equals(action)) {
				if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
					if(PlaybackServiceProxy.isPlaying()) {
						animation.start();
					} else {
						animation.stop();
					}
					return;
				}
			} else if ("fm_play_page_stop_animition_action".equals(action)) {
				// A stop request, such as the one SongOperateDialog sends before opening lyrics,
				// stops the matching page's animation.
				if ((radioEntry != null) && (PlaybackServiceProxy.getCurrentChannelId() == radioEntry.getRadioKey())) {
					if(animation != null) {
						animation.stop();
					}
					return;
				}
			}
		}
	};


}
