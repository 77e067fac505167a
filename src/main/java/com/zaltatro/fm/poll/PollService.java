/*
 * Runs each time the service is started, for instance by the alarm PollAlarm sets, and decides on
 * each start whether to run a poll and a song-info refresh on new threads. Both threads act only
 * through the PollBinder made in onBind and the PollCallback set on it, which PollManager
 * implements, and until those exist they do nothing. A receiver registered in onCreate and removed
 * in onDestroy tracks whether the screen is on, which chooses between polling on every start and
 * polling only after a count of starts.
 */
package com.zaltatro.fm.poll;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.util.DeviceUtils;

public class PollService extends Service {
	private PollBinder binder = null;
	private volatile boolean screenOn = true;
	private volatile int pollCounter = 0;
	private final int pollInterval = 60;
	private volatile int retryCount = 0;
	private final int maxRetry = 5;
	ScreenReceiver screenReceiver = null;

	public PollService() {
	}
	
	@Override
	public void onCreate() {
		registerScreenReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 检查是否需要重置轮寻计数器
		if(pollCounter > pollInterval) {
			pollCounter = 0;
		}
		
		// Polling needs playback and a foreground app. With the screen on, every start polls. With
		// it off, the counter must reach 60 first, and a screen-on broadcast sets it back to 0.
		// The counter goes up once for each start in the foreground, for the poll and the refresh
		// alike.
		boolean screenOffDue = !screenOn && !DeviceUtils.isAppInBackground(getApplicationContext())
				&& pollCounter++ >= pollInterval;
		if(PlaybackServiceProxy.isPlaying() && !DeviceUtils.isAppInBackground(getApplicationContext())) {
			if(screenOn) {
				// Each due start spawns its own thread, and PollManager.poll is synchronized, so
				// threads that overlap run one after another.
				new PollingThread().start();
			} else {
				// 锁屏时计数达到60次后才进行轮询
				if(screenOffDue) {
					new PollingThread().start();
				}
			}
		} 
		
		// 如果后台播放了一段时间，切换回前台给予刷新
		if(!DeviceUtils.isAppInBackground(getApplicationContext())) {
			if(screenOn) {
				new RefreshThread().start();
			} else {
				if(screenOffDue) {
					new RefreshThread().start();
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is created lazily, so the worker threads see null and skip their work until
		// something binds.
		if(binder == null) {
			binder = new PollBinder();
		}
		
		return binder;	
	}

	@Override
	public void onDestroy() {
		unregisterScreenReceiver();
		super.onDestroy();
	}

	private void registerScreenReceiver() {		
		if (null == screenReceiver) {
			screenReceiver = new ScreenReceiver();
		}
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered on the application context, so unregistering must use that same context.
		getApplicationContext().registerReceiver(screenReceiver,screenStatusIF);
	}
	
	private void unregisterScreenReceiver() {
		if (null != screenReceiver) {
			getApplicationContext().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
	}
	
	class ScreenReceiver extends BroadcastReceiver{
		/**
		 * These match Intent.ACTION_SCREEN_ON and ACTION_SCREEN_OFF, the actions in the filter.
		 */
		String screenOnAction = "android.intent.action.SCREEN_ON";
		String screenOffAction = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(screenOnAction.equals(intent.getAction())){
				screenOn = true;
				// Clearing the counter when the screen turns on makes the next screen-off wait
				// start from zero.
				pollCounter = 0;
			}
			else if(screenOffAction.equals(intent.getAction())){
				screenOn = false;
			}
		}
	}
	
	public class PollBinder extends Binder implements IBinder {
		private PollCallback callback = null;
		
		public void setCallback(PollCallback pollCallback) {
			callback = pollCallback;
		}
		
		public void triggerPoll() {
			if(callback != null) {
				callback.poll();
			}
		}
		
		public void triggerRefreshSongInfo() {
			if(callback != null) {
				callback.refreshSongInfo();
			}
		}
	}
		
	public interface PollCallback {
		public void poll();
		public void refreshSongInfo();
	}
	
	/**
	 * 刷新线程
	 * 功能：应用在前台时进行歌曲信息刷新
	 */
	class RefreshThread extends Thread {
		@Override
		public void run() {
			if (binder != null) {
				binder.triggerRefreshSongInfo();
			}
		}
	}
	
	/**
	 * 轮寻线程
	 * 功能：轮寻服务器节目信息和歌曲信息
	 */
	class PollingThread extends Thread {
		
		@Override
		public void run() {
			LogUtil.log("polling...");
			if (binder != null) {
				binder.triggerPoll();
			}
		}
	}
}
