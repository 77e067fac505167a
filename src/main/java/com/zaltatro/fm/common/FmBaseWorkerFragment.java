/*
 * Fragment base that gives each instance its own background HandlerThread. Messages sent to
 * workerHandler run handleWorkerMessage on that thread, and messages sent to uiHandler run
 * handleUiMessage on the main thread. Both handlers are created in onCreate and stay null before
 * it, so the send helpers must not be called earlier.
 */
package com.zaltatro.fm.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zaltatro.common.base.AbsFrameworkFragment;

/**
 * 带后台线程的页面：workerHandler 的消息在后台线程交给 handleWorkerMessage，
 * uiHandler 的消息在主线程交给 handleUiMessage
 */
public abstract class FmBaseWorkerFragment extends AbsFrameworkFragment {

	/**
	 * Set in onAttach, so it is null until the fragment is attached.
	 */
	protected Context context;
	protected Handler workerHandler;
	protected Handler uiHandler;
	private HandlerThread workerThread;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread is named after the concrete subclass, which makes it identifiable among the
		// app's threads.
		workerThread = new HandlerThread(getClass().getSimpleName());
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleWorkerMessage(msg);
			}
		};
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleUiMessage(msg);
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued messages are removed first so none runs after destruction. A message already
		// being handled still finishes, then quit lets the thread end.
		workerHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		workerThread.quit();
	}

	protected abstract void handleWorkerMessage(Message msg);

	/**
	 * Subclasses that never post to uiHandler can leave this empty.
	 */
	protected void handleUiMessage(Message msg) {
	}

	public void sendEmptyUiMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}

	public void sendUiMessage(Message msg) {
		uiHandler.sendMessage(msg);
	}
}
