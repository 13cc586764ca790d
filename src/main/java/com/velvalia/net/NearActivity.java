/*
 * Shows a pull-down list of users near the device's current position, fetched page by page from
 * the server. onCreate registers a listener on the application-wide location client and starts it.
 * The first fix stores latitude and longitude and calls loadData. Each fetch (first load, refresh
 * or more) runs getNearString and getNearResultList on a background thread and posts the parsed
 * rows to mUIHandler, which updates listNear and the adapter on the main thread. The page field is
 * set before each fetch and read when the request is built.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvalia.net.adapter.UserNearBaseAdapter;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NearActivity extends Activity implements PullDownLinearLayout.OnPullDownListener {
	
	/**
	 * Rows backing the adapter; the first load replaces this reference, and later refreshes clear
	 * or extend the same list so the adapter keeps seeing it.
	 */
	private ArrayList<HashMap<String, String>> listNear;
	/**
	 * These codes tell mUIHandler which fetch finished, and so whether to build, replace or extend
	 * the list.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0; // 开始获取数据的消息
	private static final int WHAT_DID_REFRESH = 1; // 刷新数据
	private static final int WHAT_DID_MORE = 2; // 刷新更多数据
	private PullDownLinearLayout pulldown;
	private BaseAdapter adapter;
	private ListView listview;
	/**
	 * Sent as the "page" form field, starting at 1: a refresh resets it and each onMore adds one,
	 * so two pulls for more after a load request page 3.
	 */
	private int page = 1;
	private TextView tvNone;
	private LinearLayout linearNear;
	Button btnBack;
	
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	/**
	 * Mode and coordinate type are handed to the client in InitLocation.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	/**
	 * Both stay 0 until the first location fix; they go to the server as form fields and to the
	 * adapter when it is built.
	 */
	double latitude = 0;
	double longitude = 0;
	/**
	 * Lets only the first fix start a load; later periodic fixes are ignored.
	 */
	private boolean isFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// content already exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		setContentView(R.layout.activity_near);
		tvNone = (TextView) findViewById(R.id.tv_near_none);
		linearNear = (LinearLayout) findViewById(R.id.linear_near);
		btnBack = (Button) findViewById(R.id.btn_near_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The location client belongs to the application and is shared, so this activity only
		// registers its own listener on it, until onDestroy.
		mLocationClient = ((LocationApplication)getApplication()).mLocationClient;
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// Options are set before start so the first request already uses them.
		InitLocation();
		mLocationClient.start();
		// The list is attached at once but stays empty until the first fix triggers loadData.
		addPullDown();
	}
	
	/**
	 * Builds the pull-down container, makes this activity its listener, and adds it to linearNear
	 * at full size.
	 */
	public void addPullDown() {
		pulldown = new PullDownLinearLayout(this);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		linearNear.addView(pulldown, lp);
		page = 1;
	}
	
	// 开始获取初始化数据
	private void loadData() {
		// The HTTP call blocks, so it runs off the main thread, and its result reaches the views
		// only through mUIHandler; an interrupted 200 ms sleep just prints a trace and carries on.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 获取数据
				ArrayList<HashMap<String, String>> mapArray = getNearResultList(getNearString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 在UI主线程中修改ui
	 */
	@SuppressWarnings("unchecked")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the adapter and views may be touched.
			switch (msg.what) {
			// 加载数据完毕
			case WHAT_DID_LOAD_DATA:
				// A null result means the server gave no body or the request failed, so the "none"
				// text replaces the list and no adapter is created; the adapter gets the
				// coordinates as they are now.
				if (msg.obj != null) {
					listNear = (ArrayList<HashMap<String, String>>) msg.obj;
					adapter = new UserNearBaseAdapter(
							NearActivity.this, listNear, listview, longitude, latitude);
					listview.setAdapter(adapter);
					pulldown.enableAutoFetchMore(true, 1);
					pulldown.notifyDidLoad();
				} else {
					tvNone.setVisibility(View.VISIBLE);
					pulldown.setVisibility(View.GONE);
				}
				break;
			// 刷新数据完毕
			case WHAT_DID_REFRESH:
				// Rows are replaced in place by clear and addAll so the adapter's list stays the
				// same object; a null result leaves the old rows shown.
				if (msg.obj != null) {
					listNear.clear();
					listNear.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh(); // 刷新完毕恢复视图
				break;
			// 加载更多数据完毕
			case WHAT_DID_MORE:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> moreData = (ArrayList<HashMap<String, String>>) msg.obj;
					// A non-empty page is appended and the footer reset for more; an empty or null
					// page calls notifyDidDone to end paging.
					if (moreData.size() > 0) {
						listNear.addAll(moreData);
						adapter.notifyDataSetChanged();
						pulldown.notifyDidMore(); // 刷新完毕恢复视图
					} else {
						adapter.notifyDataSetChanged();
						pulldown.notifyDidDone();
					}
				} else {
					adapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onRefresh() {
		// Reset before the thread starts, so the request reads page 1.
		page = 1;
		new Thread(new Runnable() { // 更新数据
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 获取数据
				ArrayList<HashMap<String, String>> mapArray = getNearResultList(getNearString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onMore() {
		// Incremented on the main thread before the request thread reads it.
		page++;
		new Thread(new Runnable() { // 更新数据
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 获取数据
				ArrayList<HashMap<String, String>> mapArray = getNearResultList(getNearString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}
	
	//获取服务器返回的用户附近列表字符串
	private String getNearString() {
		// Posts page, logged-in user name and coordinates as UTF-8 form fields; the body is
		// returned trimmed only on HTTP 200, while any other status or an I/O error leaves "",
		// which the parser turns into null.
		HttpClient httpClient = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/userServlet?key=getUserNear";
		String nearList = "";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//传递page的值（从第几页开始取）、当前已登录用户名和当前的经纬度值
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			params.add(new BasicNameValuePair("userid", MainActivity.loginedUsername));
			// The double is written in Java's default form, so before any fix this sends "0.0".
			params.add(new BasicNameValuePair("latitude", latitude + ""));
			params.add(new BasicNameValuePair("longitude", longitude + ""));
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				nearList = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nearList;
	}
	
	//解析服务器返回的结果字符串
	private ArrayList<HashMap<String, String>> getNearResultList(String results) {
		// This local list hides the field of the same name; the caller decides where the rows go.
		ArrayList<HashMap<String, String>> listNear = new ArrayList<HashMap<String,String>>();
		if (results != "" && !"".equals(results) && results != null) {
			// Records are split on the six-letter delimiter and each record's fields on "===",
			// mapped by position to eleven keys: a record "a===b===…===k" gives near_mid "a" up to
			// near_face "k".
			String[] nearArray = results.split("oooooo");
			for (int i = 0; i < nearArray.length; i++) {
				// Limit -1 keeps trailing empty fields, so a record ending in an empty face still
				// has index 10; a record with fewer than eleven fields throws
				// ArrayIndexOutOfBoundsException.
				String[] every = nearArray[i].split("===", -1);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("near_mid", every[0]);
				map.put("near_mtype", every[1]);
				map.put("near_userid", every[2]);
				map.put("near_sex", every[3]);
				map.put("near_cp", every[4]);
				map.put("near_rank", every[5]);
				map.put("near_phone", every[6]);
				map.put("near_logintime", every[7]);
				map.put("near_longitude", every[8]);
				map.put("near_latitude", every[9]);
				map.put("near_face", every[10]);
				listNear.add(map);
			}
			return listNear;
		} else {
			return null;
		}
	}
	
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置返回的定位结果坐标类型
		// While started, the client reports a fix every five seconds; only the first one is used.
		option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(false);//返回的定位结果不包含地址信息
		mLocationClient.setLocOption(option);
	}
	
	public class MyLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (isFirst) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				loadData();
				isFirst = false;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops location updates whenever the activity leaves the screen; start is only called in
		// onCreate.
		mLocationClient.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared client outlives this activity, so its listener is taken off again.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
	}

}
