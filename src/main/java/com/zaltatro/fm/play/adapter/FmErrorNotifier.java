/*
 * Shows a short toast whenever the playback service reports a playback error. start registers a
 * binder callback with PlaybackServiceProxy, and its onError passes the error code to a handler on
 * the activity's main looper. The handler picks a message by code and shows it on the UI thread,
 * because binder callbacks run on binder threads. Every other play-state callback is ignored. stop
 * unregisters the callback, and a later start registers a fresh one.
 */
package com.zaltatro.fm.play.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

/**
 * fm play error notifier
 */
public class FmErrorNotifier {

	private Activity activity = null;

	private ViewGroup anchor = null;

	private boolean started = false;

	private Handler handler ;
	private RemoteCallback playStateCallback;

	public FmErrorNotifier(Activity activity, ViewGroup anchor) {
		this.activity = activity;
		this.anchor = anchor;
		
		if (activity instanceof Activity) {
		}
		// Binding the handler to the main looper makes handleMessage run on the UI thread,
		// whichever thread calls onError.
		handler = new ToastHandler(activity.getMainLooper());
	}

	public void start() {

		// The guard stops repeated start calls from adding a second callback. Because stop clears
		// the flag, the next start creates and adds a new instance.
		if (!started) {
			playStateCallback = new RemoteCallback();
			PlaybackServiceProxy.addPlayStateListener(playStateCallback);
		}
		started = true;
	}

	public void stop() {
		PlaybackServiceProxy.removePlayStateListener(playStateCallback);
		started = false;
	}

	private void showToast(String msg) {
		// The application context is used, so the toast does not depend on the activity's window.
		Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private class RemoteCallback extends IFmPlayStateListener.Stub {

		@Override
		public void onBufferingStart() throws RemoteException {}

		@Override
		public void onBufferingEnd() throws RemoteException {}

		@Override
		public void onPlay() throws RemoteException {}

		@Override
		public void onPause() throws RemoteException {}

		@Override
		public void onCompletion() throws RemoteException {}

		@Override
		public void onError(int what) throws RemoteException {
			// The error code travels as msg.what, and handleMessage switches on it.
			handler.sendEmptyMessage(what);
		}
	}

	class ToastHandler extends Handler {

		public ToastHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// When no anchor was given, no toast is shown for any code.
			if (null != anchor) {
				// msg.what is the error code passed to onError
				switch (msg.what) {
					// Codes 0, 2 and 3 each get their own text. Code 4 and every other code,
					// including 1, show the same string as the default branch.
					case 0:
						showToast("\u672a\u77e5\u9519\u8bef\uff0c\u8bd5\u8bd5\u5176\u5b83\u7535\u53f0");
						break;

					case 2:
						showToast("\u8be5\u7535\u53f0\u65e0\u6548\uff0c\u8bd5\u8bd5\u5176\u5b83\u7535\u53f0");
						break;

					case 3:
						showToast("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
						break;
					case 4:
						if (null != RadioPlaylistManager.getInstance().getCurrentResolvedRadio()) {
						}
						showToast("\u8be5\u7535\u53f0\u64ad\u653e\u4e0d\u4e86\uff0c\u8bf7\u8bd5\u8bd5\u5176\u4ed6\u7535\u53f0");
						break;

					default:
						showToast("\u8be5\u7535\u53f0\u64ad\u653e\u4e0d\u4e86\uff0c\u8bf7\u8bd5\u8bd5\u5176\u4ed6\u7535\u53f0");
						break;
				}
			}

		}
	}
}
