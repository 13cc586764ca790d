/*
 * Shows a quote form for a supply/demand item whose details arrive as Intent extras, and posts the
 * quote to the server. onCreate reads the extras, wires up the unit picker and the publish button,
 * and starts periodic location updates whose latest latitude and longitude are kept in fields.
 * Tapping publish checks that the spec, price and market-note fields are filled, shows a progress
 * dialog and runs publishBaojia on a new thread. Its result string goes to handler on the main
 * thread, which closes the dialog and reports failure or success, finishing the activity once
 * success is confirmed. Location updates stop in onStop, and the listener is unregistered in
 * onDestroy.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PublishGongqiuSuccessActivity extends Activity {
	private LinearLayout layout;	//popupWindow的加载布局
	private TextView tvTitle,tvPts;	//分别是标题和单位
	private Button btnBack;			 //返回按钮
	private PopupWindow popupWindow; //加载单位popupWindow
	private ListView ptsListView;			 //显示单位的ListView
	private EditText etGuige,etPrice,etMsg;	//规格、价格、今日行情
	private Button btnPublish;
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;// 设置定位模式
	private String tempcoor = "gcj02";  //返回的定位结果的坐标类型
	/**
	 * These stay 0.0 until the first location callback, so a quote sent before then carries 0.0
	 * coordinates.
	 */
	double latitude = 0.0; //纬度
	double longitude = 0.0; //经度
	
	/**
	 * 下面的为需要的数据，用于发布报价
	 */
	private String aid;        //报价所要回复的信息
	private String typeid;     //发布标识
	private String nativeplace;//添加者所在地区标识
	private String username;   //联系人
	private String phone;      //联系人的电话
	private String pinzhong;   //标题
	private String mid;
	private String imgpath;     //缩略图
	private String ip;
	private String typename;
	private String rank;      //用户的等级
	
	/**
	 * Unit choices listed by showPtsPopupWindow; the tapped string is copied into tvPts and sent
	 * as pts.
	 */
	private String[] ptsArray = new String[]{ //单位数组
			"元/斤", "元/公斤", "元/吨", "元/亩","元/只", "元/箱", "元/株", 
			"元/根", "元/头", "元/只", "元/件", "元/包", "元/袋", "元/台","元/两"
		 };
	
	/**
	 * Created in showProgress and dismissed in handler; the publish button always calls
	 * showProgress before it starts the worker thread that sends the message.
	 */
	public CustomProgressDialog progressDialog = null;
	
	/**
	 * Created during construction on the main thread, so it is bound to the main looper; the
	 * worker thread posts its result here so that dialogs are shown on the main thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String ret = (String)msg.obj;
			// Only the exact string "0" counts as failure; any other response body counts as
			// success.
			if(ret == "0" || "0".equals(ret) ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublishGongqiuSuccessActivity.this);
				builder.setTitle("提示信息").setMessage("发布报价失败！").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublishGongqiuSuccessActivity.this);
				// Confirming the success dialog finishes the activity, while the failure dialog
				// leaves the form open so the user can submit again.
				builder.setTitle("提示信息").setMessage("发布报价成功！").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						PublishGongqiuSuccessActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};
	};
	public static final int WHAT_PUBLISH_RET = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.publish_gongqiu_success);
		
		//接收Intent传送的数据
		Intent intent = getIntent();
		// Extras are stored as given and forwarded unchanged as form fields by publishBaojia.
		aid = intent.getStringExtra("aid");
		typeid = intent.getStringExtra("typeid");
		nativeplace = intent.getStringExtra("nativeplace");
		username = intent.getStringExtra("username");
		phone = intent.getStringExtra("phone");
		pinzhong = intent.getStringExtra("pinzhong");
		mid = intent.getStringExtra("mid");
		imgpath = intent.getStringExtra("imgpath");
		ip = intent.getStringExtra("ip");
		typename = intent.getStringExtra("typename");
		rank = intent.getStringExtra("rank");
		
		tvTitle = (TextView)findViewById(R.id.tv_gongqiu_ok_title);
		tvTitle.setText(typename + " - " + pinzhong);
		btnBack = (Button)findViewById(R.id.btn_success_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PublishGongqiuSuccessActivity.this.finish();
			}
		});
		
		
		etGuige = (EditText)findViewById(R.id.et_baojia_guige);
		etPrice = (EditText)findViewById(R.id.et_baojia_price);
		// The phone input type brings up a numeric keypad for entering the price.
		etPrice.setInputType(InputType.TYPE_CLASS_PHONE);
		tvPts = (TextView)findViewById(R.id.tv_baojia_pts);
		tvPts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击弹出单位选择窗口
				showPtsPopupWindow();
			}
		});
		etMsg = (EditText)findViewById(R.id.et_baojia_msg);
		btnPublish = (Button)findViewById(R.id.btn_baojia_publish);
		
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The unit is not checked here; whatever tvPts shows is sent.
				if(etGuige.getText().toString().equals("") || etPrice.getText().toString().equals("") || 
						etMsg.getText().toString().equals("") ) {
					new AlertDialog.Builder(PublishGongqiuSuccessActivity.this).setTitle("提示").
					setMessage("规格、价格、今日行情不能为空!").setPositiveButton("确定", null).show();
					return ;
				}
				
				showProgress();
				// The network call runs off the main thread, and its result reaches the UI only
				// through handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String ret = publishBaojia();
						Message msg = handler.obtainMessage(WHAT_PUBLISH_RET);
						msg.obj = ret;
						msg.sendToTarget();
					}
				}).start();
			}
		});
		
		
		// The location client belongs to the application object, so this activity registers its
		// own listener on it and removes that listener again in onDestroy.
		mLocationClient = ((LocationApplication)getApplication()).mLocationClient;
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener( mMyLocationListener );    //注册监听函数
		// Options are applied before start() so the first request already uses them.
		InitLocation();
		mLocationClient.start();
	}

	public void showPtsPopupWindow() {
		// A new layout, list and PopupWindow are built each time the unit view is tapped.
		layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog, null);
		ptsListView = (ListView)layout.findViewById(R.id.lv_dialog);
		ptsListView.setAdapter(new ArrayAdapter<String>(this,R.layout.text,R.id.tv_text, ptsArray));
		
		popupWindow = new PopupWindow(this);
		// A background drawable is set, together with outside-touchable, so that a touch outside
		// the popup can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.public_baoija_layout), Gravity.CENTER, 0, 0);
		
		ptsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes ptsArray directly because the adapter was built from that same
				// array.
				tvPts.setText(ptsArray[position]);
				popupWindow.dismiss();
		        popupWindow = null;
			}
		});
	}
	
	
	/**
	 * 向服务器提交报价
	 */
	public String publishBaojia() {
		// ret stays "0" on any caught exception, on a non-200 status or when there is no body, so
		// all of these reach handler as a failure.
		String ret = "0"; //网络错误或非200时按失败处理
		HttpClient client = new DefaultHttpClient();
		HttpEntity entity = null;
		// The key parameter selects the servlet operation; the base URI comes from GetConnParams.
		String connUri = GetConnParams.getConnUri() + "/baojiaServlet?key=publishBaojia"; 
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("typeid", typeid));
		params.add(new BasicNameValuePair("nativeplace", nativeplace));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("pinzhong", pinzhong));
		params.add(new BasicNameValuePair("mid", mid));
		params.add(new BasicNameValuePair("imgpath", imgpath));
		params.add(new BasicNameValuePair("ip", ip));
		params.add(new BasicNameValuePair("price", etPrice.getText().toString())); //必选
		params.add(new BasicNameValuePair("pts", tvPts.getText().toString()));
		params.add(new BasicNameValuePair("guige", etGuige.getText().toString())); //必选
		params.add(new BasicNameValuePair("msg", etMsg.getText().toString())); //必选
		params.add(new BasicNameValuePair("rank", rank)); //用户的等级
		// Coordinates are sent as decimal text through string concatenation, e.g. "0.0" before any
		// location fix.
		params.add(new BasicNameValuePair("latitude", latitude + "")); //纬度
		params.add(new BasicNameValuePair("longitude", longitude + "")); //经度
		
		try {
			HttpPost request = new HttpPost(connUri);
			// Fields are URL-encoded as UTF-8 so the Chinese text in units and messages is sent
			// intact.
			HttpEntity requestEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(requestEntity);
			HttpResponse response = client.execute(request);
			// The body is read only for a 200 status.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
			if(entity != null) {
				ret = EntityUtils.toString(entity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The entity is consumed and the connection manager shut down on every path, because
			// each call creates its own DefaultHttpClient.
			try {
				if(entity != null) {
					entity.consumeContent();
				}
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 显示进度对话框
	 */
	private void showProgress() {
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在提交供求数据,请稍后...");
		progressDialog.show();
	}
	
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//返回的定位结果的坐标类型
		// A 5000 ms scan span makes the client repeat the request every 5 seconds, so the
		// coordinate fields follow the latest fix.
		option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(false);//返回的定位结果不包含地址信息
		mLocationClient.setLocOption(option);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Stops the repeating location requests while the activity is not visible.
		mLocationClient.stop();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The shared client outlives this activity, so the listener is removed to stop callbacks
		// into a destroyed activity.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
	}
	
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Runs on location callbacks and overwrites the fields that publishBaojia later reads
			// on the worker thread; each new fix replaces the previous one.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}
}
