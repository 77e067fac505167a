// Stand-in for the Baidu location SDK (com.baidu.location), a device service not available here.
// requestLocation() delivers one fix built from the SharedPreferences file "baidu_location_standin"
// (string keys: province, city, district, street, street_number, addr, lat, lng). With neither a
// province nor lat/lng set there is no fix and no callback. The fix is delivered on the main
// thread, after the call returns, to each registered listener, while the client is started.
package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	public static final String SETTINGS_FILE = "baidu_location_standin";

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Ignored in this stub, unlike the Baidu SDK, where the option sets how fixes are made.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * Only sets a flag here; in the Baidu SDK, start() launches its location service.
	 */
	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/**
	 * 请求一次定位，结果异步回调
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		final BDLocation fix = readFix();
		if (fix == null) {
			return 2;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<BDLocationListener> targets;
				synchronized (LocationClient.this) {
					if (!started) {
						return;
					}
					targets = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : targets) {
					listener.onReceiveLocation(fix);
				}
			}
		});
		return 0;
	}

	private BDLocation readFix() {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		String province = settings.getString("province", null);
		String lat = settings.getString("lat", null);
		String lng = settings.getString("lng", null);
		if (province == null && (lat == null || lng == null)) {
			return null;
		}
		BDLocation fix = new BDLocation();
		fix.latitude = lat == null ? 0 : Double.parseDouble(lat);
		fix.longitude = lng == null ? 0 : Double.parseDouble(lng);
		fix.province = province;
		fix.city = settings.getString("city", null);
		fix.district = settings.getString("district", null);
		fix.street = settings.getString("street", null);
		fix.streetNumber = settings.getString("street_number", null);
		fix.addrStr = settings.getString("addr", null);
		return fix;
	}
}
