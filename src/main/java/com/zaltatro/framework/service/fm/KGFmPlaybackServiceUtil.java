/*
 * Keeps the radio queue, the current position and one MediaPlayer in static fields guarded by the
 * class lock, and does all player work on the main thread. A play request releases any old player,
 * resolves the current entry's stream and prepares it asynchronously. The prepared, error and
 * completion callbacks ignore any player that is no longer current, and completion advances to the
 * next real channel. Every state change reaches the listeners as an event posted to the main
 * looper, and queue changes and moves also go out as broadcasts.
 */
package com.zaltatro.framework.service.fm;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 背景播放服务：保存电台队列与当前位置，用 MediaPlayer 播放电台的流地址，并通知播放状态监听。
 * PlaybackServiceProxy 按方法名反射调用这里的静态方法。
 * 队列是 RadioPlaylistManager 交来的首尾包裹的列表 [C, A, B, C, A]，真实电台在 1..length-2。
 */
public class KGFmPlaybackServiceUtil {
	public static final String ACTION_DATA_INIT = "com.zaltatro.fm.playdata.complete.init";
	public static final String ACTION_DATA_REFRESH = "com.zaltatro.fm.playdata.complete.refresh";
	public static final String ACTION_RECENT_DATA = "KG_ACTION_RECENT_DATA";
	public static final String EXTRA_FROM = "fm_from";

	/** 播放完成后自动切到下一个时的 fm_from */
	public static final int FROM_AUTO = 0;

	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_INVALID_STATION = 2;
	public static final int ERROR_NO_NETWORK = 3;
	public static final int ERROR_CANNOT_PLAY = 4;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lets listeners be added or removed while an event is being delivered, because
	 * the delivery loop iterates over a snapshot.
	 */
	private static final CopyOnWriteArrayList<IFmPlayStateListener> listeners =
			new CopyOnWriteArrayList<IFmPlayStateListener>();

	private static RadioEntry[] queue;
	/**
	 * -1 means no queue; otherwise position indexes straight into queue, wrapping entries
	 * included.
	 */
	private static int position = -1;
	private static MediaPlayer player;
	private static boolean playing;
	private static boolean buffering;

	public static void playKGFm() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				startPlayback();
			}
		});
	}

	/**
	 * 直播流无法暂停，暂停与停止相同
	 */
	public static void pauseKGFm() {
		stopKGFm();
	}

	public static void stopKGFm() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				boolean hadPlayer;
				synchronized (KGFmPlaybackServiceUtil.class) {
					// PAUSE is sent only when a player existed, so stopping while idle stays
					// silent to listeners.
					hadPlayer = player != null;
					releasePlayer();
				}
				if (hadPlayer) {
					notifyListeners(Event.PAUSE, 0);
				}
			}
		});
	}

	public static synchronized boolean isKGFmPlaying() {
		return playing;
	}

	public static synchronized boolean isKGFmBuffering() {
		return buffering;
	}

	public static void setKGFmDataSource(RadioEntry[] entries, int startPosition) {
		synchronized (KGFmPlaybackServiceUtil.class) {
			queue = entries;
			// startPosition is stored without a range check; currentEntry then returns null for an
			// index outside the array.
			position = entries == null ? -1 : startPosition;
		}
		sendBroadcast(new Intent(ACTION_DATA_INIT));
	}

	public static void addKGKGFmPlayStateListener(IFmPlayStateListener listener) {
		if (listener != null) {
			// Adding the same listener twice keeps one copy, so it is not notified twice; null is
			// ignored.
			listeners.addIfAbsent(listener);
		}
	}

	public static void removeKGKGFmPlayStateListener(IFmPlayStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return 当前电台的 key，没有时为 0
	 */
	public static synchronized long getKGFmCurrentChannelId() {
		RadioEntry entry = currentEntry();
		return entry == null ? 0 : entry.getRadioKey();
	}

	public static void nextKGFm(int from) {
		moveAndPlay(1, from);
	}

	public static void prevKGFm(int from) {
		moveAndPlay(-1, from);
	}

	public static synchronized int getKGFmQueuePosition() {
		return position;
	}

	public static synchronized RadioEntry[] getKGFmQueue() {
		return queue;
	}

	public static synchronized boolean isCurrentUseKGFmPlayer() {
		return queue != null;
	}

	/**
	 * 按 step 移动位置（在真实电台范围内循环），广播 refresh（fm_from = from）后播放
	 */
	private static void moveAndPlay(int step, int from) {
		synchronized (KGFmPlaybackServiceUtil.class) {
			if (queue == null || queue.length == 0) {
				return;
			}
			int first = queue.length >= 3 ? 1 : 0;
			// Example: for [C, A, B, C, A], first is 1 and last is 3, so next from 3 wraps to 1
			// and prev from 1 wraps to 3. A queue of one or two entries cycles through all of
			// them.
			int last = queue.length >= 3 ? queue.length - 2 : queue.length - 1;
			int next = position + step;
			if (next > last) {
				next = first;
			} else if (next < first) {
				next = last;
			}
			position = next;
		}
		// The broadcast is sent after the lock is released, so receivers read the new position
		// through the synchronized getters.
		Intent intent = new Intent(ACTION_DATA_REFRESH);
		intent.putExtra(EXTRA_FROM, from);
		sendBroadcast(intent);
		playKGFm();
	}

	private static RadioEntry currentEntry() {
		if (queue == null || position < 0 || position >= queue.length) {
			return null;
		}
		return queue[position];
	}

	/**
	 * 在主线程执行：释放旧播放器，检查电台与网络，异步准备新的流
	 */
	private static void startPlayback() {
		final RadioEntry entry;
		final MediaPlayer mp;
		synchronized (KGFmPlaybackServiceUtil.class) {
			// The old player is released first, so any failed start below leaves nothing playing,
			// with playing and buffering both false.
			releasePlayer();
			// 播放时才定出流地址，使其跟随当前的音质设置和网络
			entry = RadioPlaylistManager.getInstance().resolveStreamUrl(currentEntry());
			String url = entry == null ? null : entry.getStreamUrl();
			if (TextUtils.isEmpty(url)) {
				mp = null;
			} else if (!NetworkUtil.isNetworkAvailable(KGCommonApplication.getContext())) {
				notifyListeners(Event.ERROR, ERROR_NO_NETWORK);
				return;
			} else {
				mp = new MediaPlayer();
				try {
					mp.setDataSource(url);
				} catch (Exception e) {
					e.printStackTrace();
					mp.release();
					notifyListeners(Event.ERROR, ERROR_CANNOT_PLAY);
					return;
				}
				player = mp;
				buffering = true;
			}
		}
		// A missing entry or empty stream URL is reported only after the lock is released; no
		// player was created in that case.
		if (mp == null) {
			notifyListeners(Event.ERROR, ERROR_INVALID_STATION);
			return;
		}
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer preparedPlayer) {
				synchronized (KGFmPlaybackServiceUtil.class) {
					// A player replaced or released in the meantime must not start, so only the
					// current one is acted on.
					if (preparedPlayer != player) {
						return;
					}
					preparedPlayer.start();
					buffering = false;
					playing = true;
				}
				notifyListeners(Event.BUFFERING_END, 0);
				notifyListeners(Event.PLAY, 0);
				// Recording as recent happens only after a successful prepare, so channels that
				// fail never enter the recent list.
				recordRecent(entry);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer errorPlayer, int what, int extra) {
				synchronized (KGFmPlaybackServiceUtil.class) {
					if (errorPlayer != player) {
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						return true;
					}
					releasePlayer();
				}
				notifyListeners(Event.ERROR, errorCode(extra));
				return true;
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer completedPlayer) {
				synchronized (KGFmPlaybackServiceUtil.class) {
					if (completedPlayer != player) {
						return;
					}
					releasePlayer();
				}
				notifyListeners(Event.COMPLETION, 0);
				// A finished stream moves on by one channel, wrapping, and broadcasts refresh with
				// fm_from set to FROM_AUTO.
				moveAndPlay(1, FROM_AUTO);
			}
		});
		// The listeners are attached before prepareAsync, so a quick prepare or error cannot be
		// missed.
		notifyListeners(Event.BUFFERING_START, 0);
		try {
			mp.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			synchronized (KGFmPlaybackServiceUtil.class) {
				releasePlayer();
			}
			notifyListeners(Event.ERROR, ERROR_CANNOT_PLAY);
		}
	}

	private static int errorCode(int extra) {
		// Having no network takes precedence over the code, so a stream lost along with the
		// connection reports ERROR_NO_NETWORK.
		if (!NetworkUtil.isNetworkAvailable(KGCommonApplication.getContext())) {
			return ERROR_NO_NETWORK;
		}
		if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_MALFORMED
				|| extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
			return ERROR_CANNOT_PLAY;
		}
		return ERROR_UNKNOWN;
	}

	/**
	 * 记为最近收听（type 2，时间为当前），并通知最近收听列表刷新；轮询改为该电台
	 */
	private static void recordRecent(RadioEntry entry) {
		if (entry == null) {
			return;
		}
		entry.setType(RadioDbHelper.TYPE_RECENT);
		entry.setTime(System.currentTimeMillis());
		FMMethods fmMethods = new FMMethods();
		fmMethods.insertRecent(entry);
		sendBroadcast(new Intent(ACTION_RECENT_DATA));
		// 轮询从正在播放的电台开始
		fmMethods.resetRequestRadioKey(entry.getRadioKey());
	}

	private static void releasePlayer() {
		if (player != null) {
			MediaPlayer old = player;
			// Clearing the field before release makes any callback still queued for the old player
			// fail the current-player check.
			player = null;
			old.setOnPreparedListener(null);
			old.setOnErrorListener(null);
			old.setOnCompletionListener(null);
			old.release();
		}
		playing = false;
		buffering = false;
	}

	private static void sendBroadcast(Intent intent) {
		Context context = KGCommonApplication.getContext();
		if (context != null) {
			context.sendBroadcast(intent);
		}
	}

	private static void runOnMain(Runnable runnable) {
		// Called on the main thread, the work runs at once; from any other thread it is queued
		// behind pending main-thread messages.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	private enum Event {
		BUFFERING_START, BUFFERING_END, PLAY, PAUSE, COMPLETION, ERROR
	}

	/**
	 * 在主线程依次通知每个监听（投递到主线程队列，监听里再调用本类不会重入）
	 */
	private static void notifyListeners(final Event event, final int errorCode) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IFmPlayStateListener listener : listeners) {
					try {
						switch (event) {
							case BUFFERING_START:
								listener.onBufferingStart();
								break;
							case BUFFERING_END:
								listener.onBufferingEnd();
								break;
							case PLAY:
								listener.onPlay();
								break;
							case PAUSE:
								listener.onPause();
								break;
							case COMPLETION:
								listener.onCompletion();
								break;
							case ERROR:
								listener.onError(errorCode);
								break;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
