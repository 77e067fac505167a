/*
 * Wraps one location client behind a lazily created shared instance and turns each request into a
 * GpsLocation callback. requestLocation stores the callback, registers this listener again, starts
 * the client and asks for a fix; onReceiveLocation converts the result, passes it to the stored
 * callback and stops the client. unregister detaches the listener and drops the callback. Only one
 * callback is held at a time.
 */
package com.zaltatro.fm.framework.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper implements BDLocationListener {

	private static LocationHelper instance;
	private LocationClient client = null;
	private LocationCallback listener;

	private LocationHelper(Context context) {
		client = new LocationClient(context);
		client.registerLocationListener(this);
		// Options are applied here, before any start() call in requestLocation.
		configureOptions();
	}

	/**
	 * Later calls return the existing instance and ignore their context.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHelper(context);
		}
		return instance;
	}

	/**
	 * 取消注册定位观察
	 */
	public void unregister() {
		if (client != null) {
			client.unRegisterLocationListener(this);
		}
		// The singleton outlives the caller, so it lets go of the caller's callback.
		listener = null;
	}

	/**
	 * 异步请求位置
	 */
	public void requestLocation(LocationCallback callback) {
		// Replaces any earlier callback, so the result for a still-pending earlier request is
		// delivered to this one.
		this.listener = callback;
		if (client != null) {
			// Registered again, since unregister() (on exit) removes it from the one client.
			client.registerLocationListener(this);
			client.start();
			client.requestLocation();
		}

	}

	private void configureOptions() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setTimeOut(3000); // 设置超时
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.disableCache(true);// 禁止启用缓存定位
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息
		client.setLocOption(option);
	}

	@Override
	public void onReceiveLocation(BDLocation loc) {
		// A result arriving after unregister() finds no callback and is dropped, though the client
		// is still stopped.
		if (listener != null) {
			// 将百度提供的位置信息转换成自定义的位置对象
			GpsLocation gpsLocation = new GpsLocation();
			gpsLocation.setLatitude(loc.getLatitude());
			gpsLocation.setLongitude(loc.getLongitude());
			gpsLocation.setHasAddr(loc.hasAddr());
			if(loc.hasAddr()){
				gpsLocation.setAddress(loc.getAddrStr());
				gpsLocation.setCity(loc.getCity());
				gpsLocation.setProvince(loc.getProvince());
				gpsLocation.setDistrict(loc.getDistrict());
				gpsLocation.setStreet(loc.getStreet());
				gpsLocation.setStreetNumber(loc.getStreetNumber());
			}
			// 通过回调向客户端传递位置
			listener.onLocationReceived(gpsLocation);
		}
		// Stopping after each result makes each request one-shot; the next requestLocation starts
		// the client again.
		client.stop();
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		
	}

}
