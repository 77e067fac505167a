/*
 * Schedules and cancels a repeating alarm that starts PollService through a PendingIntent on the
 * elapsed-realtime clock, which keeps counting while the device sleeps. Both methods build the
 * same intent, with the same class, action and request code 0, so cancelPolling gets a
 * PendingIntent that matches the one startPolling registered.
 */
package com.zaltatro.fm.poll;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 节目轮寻闹钟
 * 
 */
public class PollAlarm {

	/**
	 * interval is in seconds and is multiplied by 1000, so 60 gives 60000 ms. wakeUpAlways picks
	 * the wake-up alarm type.
	 */
	public static void startPolling(Context ctx, int interval,
			boolean wakeUpAlways) {
		AlarmManager alarmManager = (AlarmManager) ctx
				.getSystemService(ctx.ALARM_SERVICE);
		Intent pollingService = new Intent(ctx, PollService.class);
		pollingService.setAction("com.zaltatro.fm.service.PollingService");
		// Because this PendingIntent matches any earlier one, calling startPolling again replaces
		// the earlier alarm rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				pollingService, PendingIntent.FLAG_UPDATE_CURRENT);

		// Using the current elapsed time as the first trigger makes the first start due at once.
		long firstTime = SystemClock.elapsedRealtime();
		if (wakeUpAlways) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstTime, interval * 1000, pendingIntent);
		} else
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
					firstTime, interval * 1000, pendingIntent);
	}

	/**
	 * unregister above alarmService
	 * 
	 * @param ctx
	 */
	public static void cancelPolling(Context ctx) {
		AlarmManager alarmManager = (AlarmManager) ctx
				.getSystemService(ctx.ALARM_SERVICE);
		Intent pollingService = new Intent(ctx, PollService.class);
		pollingService.setAction("com.zaltatro.fm.service.PollingService");
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				pollingService, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}
}
