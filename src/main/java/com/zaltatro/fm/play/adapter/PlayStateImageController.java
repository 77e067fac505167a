/*
 * Keeps a play/stop button image in step with the playback service and turns taps into play or
 * stop. Three private states record what the button shows: idle shows playRes, playing shows
 * pauseRes, and buffering shows loadingRes (or pauseRes when it is zero) plus an optional looping
 * animation on loadingView. The constructor reads the service's current state through refresh.
 * register adds a binder listener whose callbacks post numbered messages to a main-looper handler,
 * which maps them onto showLoading, showPaused or showIdle.
 */
package com.zaltatro.fm.play.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.fm.app.PlaybackServiceProxy;

/**
 * Switches the play button image to follow the play state.
 */
public class PlayStateImageController {

	/**
	 * These values are only compared with one another, so they need only be distinct.
	 */
	private static final int STATE_IDLE = 65538;

	private static final int STATE_PLAYING = 65539;

	private static final int STATE_BUFFERING = 65540;

	 public static boolean enabled = true;
	private int pauseRes = 0;

	private int playRes = 0;

	private int loadingRes = 0;

	private int noMusicRes = 0;

	private int loadingAnimRes = 0;

	private Handler handler;

	private PlayStateCallback listener;

	private ImageView loadingView = null;

	private ImageView imageView = null;

	private Activity activity = null;

	private Interpolator interpolator = null;

	private ImageView glowView = null;

	/**
	 * refresh in init overwrites this starting value with the service's real state.
	 */
	private int playState = STATE_IDLE;

	/**
	 * loading is true only while the animation started by showLoading runs on loadingView.
	 * setPlayState uses it to know there is something to tear down.
	 */
	private boolean loading = false;

	private final Animation placeholderAnim = null;

	/**
	 * The animation is loaded on first use and then reused for every later buffering phase.
	 */
	private Animation loadingAnim = null;

	private boolean listening = false;

	public PlayStateImageController(ImageView imageView, Activity activity, int pauseRes, int playRes, int loadingRes, int noMusicRes, ImageView loadingView,
			int loadingAnimRes, ImageView glowView) {
		// Passing a null interpolator makes init fall back to a LinearInterpolator.
		init(imageView, activity, pauseRes, playRes, loadingRes, noMusicRes, loadingView, loadingAnimRes, glowView, null);
	}

	private void init(ImageView imageView, Activity activity, int pauseRes, int playRes, int loadingRes, int noMusicRes, ImageView loadingView,
			int loadingAnimRes, ImageView glowView, Interpolator interpolator) {
		this.playRes = playRes;
		this.pauseRes = pauseRes;
		this.loadingRes = loadingRes;
		this.imageView = imageView;
		this.noMusicRes = noMusicRes;
		this.loadingAnimRes = loadingAnimRes;
		this.activity = activity;
		this.loadingView = loadingView;
		this.glowView = glowView;

		if (null != interpolator) {
			this.interpolator = interpolator;
		} else {
			this.interpolator = new LinearInterpolator();
		}
		// refresh calls the show methods, which touch activity, imageView and loadingView, so all
		// fields must be assigned first. loadingView must be non-null, because showIdle always
		// calls it.
		refresh();
		handler = new StateHandler(activity.getMainLooper());
	}

	public void onControlClick(Activity activity) {
		// The decision uses the recorded state, not a fresh query to the service. The activity
		// argument is used only for the toast; the network check uses the stored activity.
		switch (playState) {
			case STATE_IDLE: {

				if (!NetworkUtil.isNetworkAvailable(this.activity)) {
					Toast.makeText(activity.getApplicationContext(), R.string.fm_network_fail_tip, Toast.LENGTH_SHORT).show();
				} else {
					// The loading image appears before play is requested, giving immediate
					// feedback. The later onBufferingStart message then changes nothing, because
					// showLoading ignores calls while already buffering.
					showLoading();
					PlaybackServiceProxy.play();
				}
				break;
			}
			case STATE_BUFFERING:
			case STATE_PLAYING: {
				this.showIdle();
				PlaybackServiceProxy.stop();
				break;
			}
			default:
				break;
		}
	}

	private void setPlayState(int state) {
		this.playState = state;
		// Leaving the buffering state hides and stops the loading animation if one was started.
		if (state != STATE_BUFFERING) {
			if (loading) {
				if (null == placeholderAnim) { // do nothing
				}
				loadingView.setVisibility(View.GONE);
				loadingView.clearAnimation();
				loading = false;
			}
		}
		
		if(null != glowView){
			// The glow is hidden whenever the state is not playing; this class never shows it.
			if(glowView.getVisibility() == View.VISIBLE && state != STATE_PLAYING){
				glowView.setVisibility(View.GONE);
				glowView.clearAnimation();
			}
		}
	}

	/**
	 * 播放中，显示暂停按钮
	 */
	public void showPaused() {
		this.imageView.setImageDrawable(activity.getResources().getDrawable(pauseRes));
		setPlayState(STATE_PLAYING);

	}

	/**
	 * 初始化以及播放完成之后
	 */
	public void showIdle() {
	
		this.loadingView.setVisibility(View.GONE);
		// If decoding the drawable runs out of memory, the error is printed and the state is still
		// set to idle.
		try {
			this.imageView.setImageDrawable(activity.getResources().getDrawable(playRes));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		setPlayState(STATE_IDLE);
	}

	/**
	 * 点了播放按钮之后
	 */
	public void showLoading() {
		// does nothing while already buffering
		if (playState != STATE_BUFFERING) {
			// With loadingRes 0 and loadingAnimRes set, showPaused first sets the pause image and
			// the playing state. The animation then starts, and the setPlayState call below
			// overrides the state to buffering.
			if (0 != loadingRes) {
				this.imageView.setImageDrawable(activity.getResources().getDrawable(loadingRes));
			} else {
				this.showPaused();
			}
			if (0 != loadingAnimRes) {
				if (null == loadingAnim) {
					loadingAnim = AnimationUtils.loadAnimation(activity, loadingAnimRes);
					// With fill-after, the view keeps the animation's final transform once a
					// non-repeating run ends.
					loadingAnim.setFillAfter(true);
					loadingAnim.setFillEnabled(true);
					loadingAnim.setInterpolator(interpolator);
				}
				loadingView.setVisibility(View.VISIBLE);
				loading = true;
				loadingView.startAnimation(loadingAnim);
			}
			setPlayState(STATE_BUFFERING);
		}
	}

	/**
	 * 按当前播放状态刷新按钮
	 */
	public void refresh() {
		// Playing is checked before buffering, so if the service reports both, the pause image
		// wins.
		if (PlaybackServiceProxy.isPlaying()) {
			showPaused();
		} else {
			if (PlaybackServiceProxy.isBuffering()) {
				showLoading();
			} else {
				showIdle();
			}
		}
	}

	class StateHandler extends Handler {

		public StateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The codes are the ones posted by PlayStateCallback: 0 buffering start, 1 buffering
			// end, 2 play, 3 pause, 4 completion, 5 error.
			switch (msg.what) {
				case 0: {
					showLoading();
					Log.i("playstate", "onbuffering start...");
					break;
				}
				// The end of buffering and the start of play both show the pause image and the
				// playing state.
				case 1: {
					showPaused();
					Log.i("playstate", "onBuffering end...");
					break;
				}
				case 2: {
					showPaused();
					Log.i("playstate", "onPlay...");
					break;
				}
				case 3: {
					showIdle();
					Log.i("playstate", "onPause...");
					break;
				}
				case 4: {
					Log.i("playstate", "onCompletion...");
					showIdle();
					break;
				}
				// Any error returns the button to idle; the error code itself is not passed along.
				case 5: {
					showIdle();
					Log.i("playstate", "onError...");
					break;
				}
				default:
					break;
			}
		}
	}

	public void register() {
		// The guard keeps repeated register calls from adding more than one listener.
		if (!listening) {
			Log.i("playstate", "addKGKGFmPlayStateListener");
			listener = new PlayStateCallback();
			PlaybackServiceProxy.addPlayStateListener(listener);
		}
		listening = true;
	}

	public void unregister() {
		Log.i("playstate", "removeKGKGFmPlayStateListener");
		PlaybackServiceProxy.removePlayStateListener(listener);
		listening = false;
	}

	private class PlayStateCallback extends IFmPlayStateListener.Stub {

		@Override
		public void onBufferingStart() throws RemoteException {
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onPlay() throws RemoteException {
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onPause() throws RemoteException {
			handler.sendEmptyMessage(3);
		}

		@Override
		public void onCompletion() throws RemoteException {
			handler.sendEmptyMessage(4);
		}

		@Override
		public void onError(int why) throws RemoteException {
			// The why argument is dropped; only the fact of an error reaches the handler.
			handler.sendEmptyMessage(5);
		}

	}
}
