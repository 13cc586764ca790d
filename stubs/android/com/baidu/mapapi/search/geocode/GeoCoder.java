// Stand-in for the Baidu map SDK's GeoCoder (not available here). Reverse geocoding hands on to
// android.location.Geocoder.getFromLocation on a worker thread (it blocks) and reports the admin area
// as province, the locality as city and the sub-locality as district on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		new Thread() {
			@Override
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				try {
					List<Address> found = SDKInitializer.getGeocoder().getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						result.getAddressDetail().province = a.getAdminArea();
						result.getAddressDetail().city = a.getLocality();
						result.getAddressDetail().district = a.getSubLocality();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onGetReverseGeoCodeResult(result);
					}
				});
			}
		}.start();
		return true;
	}

	/** Drops the listener, so results still on their way are not reported. */
	public void destroy() {
		listener = null;
	}
}
