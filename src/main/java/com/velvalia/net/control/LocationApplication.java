/*
 * At process start, initializes the map SDK and creates one shared LocationClient that requests a
 * fix periodically. Each received latitude and longitude is copied into static fields.
 */
package com.velvalia.net.control;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

/**
 * 应用入口: 创建各界面共用的定位客户端, 并记下最新的经纬度 (登录时发给服务器).
 */
public class LocationApplication extends Application {

	public LocationClient mLocationClient;
	/**
	 * These are static so any code can read the latest fix without the Application instance. Both
	 * stay 0.0 until the first callback arrives.
	 */
	public static double latitude, longitude;

	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(getApplicationContext());
		mLocationClient = new LocationClient(getApplicationContext());
		// 每次定位都更新经纬度, 不论是谁启动的定位
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		});
		LocationClientOption option = new LocationClientOption();
		// The scan span is in milliseconds, so a fix is requested every 5 seconds.
		option.setScanSpan(5000);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
}
