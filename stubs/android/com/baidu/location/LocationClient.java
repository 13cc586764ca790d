// Stand-in for the Baidu location SDK's LocationClient (not available here). It hands on to Android's
// LocationManager: while started it asks every enabled provider for updates and delivers the newest
// position (updated or last known) to the registered listeners on the main thread, again every scan span.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private Location updated;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updated = location;
		}
	};

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			Location best = updated;
			for (String provider : manager.getProviders(true)) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			if (best != null) {
				BDLocation fix = new BDLocation(best.getLatitude(), best.getLongitude());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
					listener.onReceiveLocation(fix);
			}
			if (option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** (Re)starts delivery: the first position is delivered at once. */
	public void start() {
		stop();
		for (String provider : manager.getProviders(true))
			manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
		handler.post(deliver);
	}

	public void stop() {
		handler.removeCallbacks(deliver);
		manager.removeUpdates(updates);
	}
}
