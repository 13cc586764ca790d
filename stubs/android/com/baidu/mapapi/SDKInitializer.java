// Stand-in for the Baidu map SDK's SDKInitializer (not available here): makes the one
// android.location.Geocoder (Chinese names) that GeoCoder hands on to. Call initialize before
// GeoCoder.newInstance(); under Robolectric a test sets the address with shadowOf(getGeocoder()).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

public class SDKInitializer {
	private static Geocoder geocoder;

	public static void initialize(Context context) {
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	public static Geocoder getGeocoder() {
		return geocoder;
	}
}
