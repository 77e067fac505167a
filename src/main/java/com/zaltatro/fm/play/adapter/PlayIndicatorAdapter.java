/*
 * Keeps a tab indicator's playing mark in step with playback between start and stop. start
 * registers a play-state listener with PlaybackServiceProxy and applies the current state at once.
 * Each callback posts the new state to the main thread. stop unregisters and clears the listener,
 * which also voids updates that are still queued.
 */
package com.zaltatro.fm.play.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.fm.app.PlaybackServiceProxy;

/**
 * start 到 stop 之间监听播放状态，播放中时在标签条上标出。
 */
public class PlayIndicatorAdapter {

	private final FragmentActivity activity;

	private final TabPageIndicator indicator;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private IFmPlayStateListener.Stub listener;

	public PlayIndicatorAdapter(FragmentActivity activity, TabPageIndicator indicator) {
		this.activity = activity;
		this.indicator = indicator;
	}

	public void start() {
		// Calling start twice still registers only one listener.
		if (listener != null) {
			return;
		}
		listener = new IFmPlayStateListener.Stub() {
			@Override
			public void onBufferingStart() {
			}

			@Override
			public void onBufferingEnd() {
				// Buffering end does not say whether playback resumed, so the current state is
				// queried.
				show(PlaybackServiceProxy.isPlaying());
			}

			@Override
			public void onPlay() {
				show(true);
			}

			@Override
			public void onPause() {
				show(false);
			}

			@Override
			public void onCompletion() {
				show(false);
			}

			@Override
			public void onError(int errorCode) {
				show(false);
			}
		};
		PlaybackServiceProxy.addPlayStateListener(listener);
		indicator.setPlaying(PlaybackServiceProxy.isPlaying());
	}

	public void stop() {
		if (listener == null) {
			return;
		}
		PlaybackServiceProxy.removePlayStateListener(listener);
		listener = null;
	}

	private void show(final boolean playing) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null listener means stop ran after this update was posted. A finishing
				// activity's views are no longer updated.
				if (listener != null && !activity.isFinishing()) {
					indicator.setPlaying(playing);
				}
			}
		});
	}
}
