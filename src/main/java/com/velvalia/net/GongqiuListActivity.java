/*
 * Shows a paged list of supply and demand entries for one type, filtered by three text views whose
 * current labels are posted as the filter values. Worker threads fetch pages over HTTP POST and
 * parse records split on "oooooo" and fields split on "===". The threads hand results to
 * mUIHandler, which fills the adapter and notifies the pull-down layout. Changing a filter
 * rebuilds the pull-down list and bumps the loads generation, so replies to older requests are
 * dropped. The variety list is fetched once, on the first load that succeeds, and backs the
 * variety popup.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvalia.net.adapter.GongqiuAdapter;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;
import com.velvalia.net.view.PullDownLinearLayout.OnPullDownListener;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Serves as its own pull-down listener (refresh and more) and as the item click listener of the
 * inner list.
 */
public class GongqiuListActivity extends Activity implements OnPullDownListener, OnItemClickListener{

	/**
	 * Turns true once getPzArray returns a non-null array; it is written from worker threads and
	 * read by loadData.
	 */
	private boolean executed = false;
	private String typeid;
	private String typename;
	private Button btnBack;
	
	private TextView tvTitle;
	private TextView tvShangshi;
	private TextView tvPinzhong;
	private TextView tvShangshiqi;
	
	/**
	 * Stays null until fetched, and the variety popup refuses to open until then; index 0 is
	 * always the "不限" entry that getPzArray prepends.
	 */
	private String[] pzArray;
	/**
	 * The label picked here is shown in tvShangshi and posted unchanged as the shangshi parameter.
	 */
	private String[] shangshiArray = {"全部", "供应", "求购"};
	private String[] monthArray = {"不限", "1月", "2月", "3月", "4月", "5月", "6月",
            					   "7月", "8月", "9月", "10月", "11月", "12月"};
	
	private LinearLayout layoutGongqiuList;
	private PullDownLinearLayout pulldown;
	private ListView listview;
	private GongqiuAdapter adapter;
	
	private LinearLayout layout;
	private ListView pzListView;
	private ListView shangshiListView;
	private ListView monthListView;
	/**
	 * These request kinds go in Message.what; arg1 carries the loads value captured when the
	 * request started.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	
	/**
	 * Shared by all three filter popups; each show creates a new window, and a selection dismisses
	 * it and clears the field.
	 */
	private PopupWindow popupWindow;
	
	/**
	 * 1-based page number, read by getGongqiuString on the worker thread when the request is sent.
	 */
	private int page = 1;
	private int loads = 0;	// 列表重建的次数，旧列表的请求结果不再用
	
	/**
	 * A first load replaces this list with a new one, but refresh and more change it in place so
	 * the adapter built on it sees the changes.
	 */
	private ArrayList<HashMap<String, String>> gongqiuList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置手机竖屏
		this.setContentView(R.layout.gongqiu_list);
		
		Intent intent = this.getIntent();
		typeid = intent.getStringExtra("typeid");
		typename = intent.getStringExtra("typename");
		
		tvTitle = (TextView) super.findViewById(R.id.tv_gongqiu_list_title);
		tvTitle.setText(typename);
		
		btnBack = (Button) super.findViewById(R.id.btn_gongqiu_list_back);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				GongqiuListActivity.this.finish();
			}
		});
		
		// The text in these three views is both the visible filter label and the value posted to
		// the server.
		tvShangshi = (TextView) this.findViewById(R.id.tv_gongqiu_list_total);
		tvShangshi.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showShangshiPopupWindow();
			}
		});
		
		tvPinzhong = (TextView) this.findViewById(R.id.tv_gongqiu_list_pinzhong);
		tvPinzhong.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showPinzhongPopupWindow();
			}
		});
		
		tvShangshiqi = (TextView) this.findViewById(R.id.tv_gongqiu_list_shangshiqi);
		tvShangshiqi.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showMonthPopupWindow();
			}
		});
		
		layoutGongqiuList = (LinearLayout) super.findViewById(R.id.linear_gongqiu_list);
		this.addPullDown();
		
	}
	
	/**
	 * Blocking network call, so it must run off the UI thread. It returns the trimmed body on HTTP
	 * 200 and "" on any other status or exception, and the parser turns "" into an empty list.
	 */
	private String getGongqiuString(){
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/gongqiuServlet?key=getAllGongqiu";  
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("typeid", typeid));
			// The labels are sent as shown, so on the first load the values are whatever text the
			// layout gives these views.
			params.add(new BasicNameValuePair("shangshi", tvShangshi.getText().toString()));
			params.add(new BasicNameValuePair("pinzhong", tvPinzhong.getText().toString()));
			params.add(new BasicNameValuePair("shangshiqi", tvShangshiqi.getText().toString()));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			
			HttpPost request = new HttpPost(uri);  
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(httpEntity);
            
			HttpResponse response = client.execute(request); 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();  
				ret = EntityUtils.toString(entity).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Turns the response into one map per record. An empty string gives an empty list, and each
	 * record must split into at least 14 fields.
	 */
	private ArrayList<HashMap<String, String>> getGongqiuList(String str){
		String[] strArray;
		HashMap<String, String> map;
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String,String>>();

		if(str == "" || "".equals(str) || str == null){
			return ret;
		}
		strArray = str.split("oooooo");
		for(int i=0; i< strArray.length; i++){
			// Limit -1 keeps trailing empty fields: "a===" gives ["a", ""], so gongqiu[13] exists
			// even when the last field is empty.
			String[] gongqiu = strArray[i].split("===", -1);
			map = new HashMap<String, String>();

			map.put("id", gongqiu[0]);
			// When the title field is the literal "NULL", a title is built instead, e.g. area "X",
			// variety "Y" and name "Z" give "XY:Z".
			if(gongqiu[1].equals("NULL")){
				String nativeplace = gongqiu[3];
				String address = AreaOpe.GetArea(nativeplace);
				String pinzhong = gongqiu[9];
				String name = gongqiu[10];
				map.put("title", address+pinzhong+":"+name);
			}else{
				map.put("title", gongqiu[1]);
			}
			map.put("litpic", gongqiu[2]);
			map.put("nativeplace", gongqiu[3]);
			map.put("pubdate", DateUtil.getYMD(gongqiu[4]));
			// Fields 5 and 6 join into a range, e.g. "3" and "5" give "3 - 5".
			map.put("shangshiqi", gongqiu[5]+" - "+ gongqiu[6]);
			map.put("click", gongqiu[7]);
			map.put("shangshi", gongqiu[8]);
			map.put("pinzhong", gongqiu[9]);
			map.put("name", gongqiu[10]);
			map.put("phone", gongqiu[11]);
			map.put("desc", gongqiu[12]);
			map.put("color", gongqiu[13]);

			ret.add(map);
		}
		return ret;

	}

	/**
	 * Loads the first page of a freshly built list on a worker thread, and fetches the variety
	 * list first while it is still missing.
	 */
	private void loadData(){

		// The generation is captured now, so if a filter changes before the reply arrives the
		// handler sees a mismatch and drops the result.
		final int load = loads;
		new Thread(new Runnable(){  
			@Override  
			public void run() { 
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// The variety list is fetched until one load gets it. Later reloads from
				// updatePullDown reuse pzArray.
				if (executed == false) {
					pzArray = getPzArray();
					executed = pzArray != null;
				}
				
				// Uses the filters and page as they are when the request is sent, not when
				// loadData was called.
				ArrayList<HashMap<String, String>> mapArray = getGongqiuList(getGongqiuString());
				
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.arg1 = load;
				msg.obj = mapArray;
				msg.sendToTarget();
				
			}     
        }).start();  
	}
	
	/**
	 * Reloads page 1 and replaces the list's contents. page is reset on the UI thread before the
	 * worker reads it.
	 */
	@Override
	public void onRefresh() {
		
		page = 1;
		
		final int load = loads;
		new Thread(new Runnable(){  
			@Override  
			public void run() { 
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				ArrayList<HashMap<String, String>> mapArray = getGongqiuList(getGongqiuString());
				
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.arg1 = load;
				msg.obj = mapArray;
				msg.sendToTarget();
			}     
        }).start(); 

	}

	@Override
	public void onMore() {
		
		// Advances before the request, so page 2 is fetched after the first page; an empty page
		// does not roll it back.
		page++;
		
		final int load = loads;
		new Thread(new Runnable(){  
			@Override  
			public void run() { 
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				ArrayList<HashMap<String, String>> mapArray = getGongqiuList(getGongqiuString());
				
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.arg1 = load;
				msg.obj = mapArray;
				msg.sendToTarget();

			}     
        }).start(); 

	}
	
	/**
	 * Created during construction on the main thread, so its messages run on the UI thread, which
	 * makes touching views here valid.
	 */
	private Handler mUIHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 过滤条件改过后，旧列表的加载、刷新、更多结果丢弃
			if (msg.arg1 != loads) {
				return;
			}
			// Each branch calls its matching notifyDid* method so the pull-down layout can leave
			// its loading state.
			switch(msg.what){
            case WHAT_DID_LOAD_DATA:
            	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>();
            	// Only a non-null result builds a new adapter on the current listview and turns on
            	// auto fetch-more. The notifyDidLoad below is called in both cases.
            	if(msg.obj!= null) {
            		data = (ArrayList<HashMap<String, String>>) msg.obj;
            		
            		gongqiuList = data;
    				
    				adapter = new GongqiuAdapter(GongqiuListActivity.this, gongqiuList, listview);
    				listview.setAdapter(adapter);
            		
            		pulldown.enableAutoFetchMore(true, 1);
            	}
            	pulldown.notifyDidLoad();
                break;
                
            case WHAT_DID_REFRESH:
            	ArrayList<HashMap<String, String>> mapArray = (ArrayList<HashMap<String, String>>) msg.obj;
            	// Clears and refills the same list object rather than replacing it, so the
            	// existing adapter still refers to it.
            	gongqiuList.clear();
            	gongqiuList.addAll(0, mapArray);
				
            	adapter.notifyDataSetChanged();
                pulldown.notifyDidRefresh();
                break;
                
            case WHAT_DID_MORE:
            	ArrayList<HashMap<String, String>> mapArrays = (ArrayList<HashMap<String, String>>) msg.obj;

            	// An empty page calls notifyDidDone and appends nothing; a non-empty page is
            	// appended and calls notifyDidMore.
            	if (mapArrays.size() == 0) {
            		
					adapter.notifyDataSetChanged();
            		
            		pulldown.notifyDidDone();
				}else{
            	
            		gongqiuList.addAll(mapArrays);
            	
            		adapter.notifyDataSetChanged();
                    pulldown.notifyDidMore();
				}
            	
                break;
        	}
		}
		
	};
	
	/**
	 * Lets the user choose all, supply or buy from a centered popup built from the shared dialog
	 * layout.
	 */
	public void showShangshiPopupWindow() {

		// 加载自定义View布局文件
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		shangshiListView = (ListView) layout.findViewById(R.id.lv_dialog);
		shangshiListView.setAdapter(new ArrayAdapter<String>(this, R.layout.text2, R.id.tv_text, shangshiArray));

		popupWindow = new PopupWindow(this);
		// A background drawable is set along with outside touch and focus so a tap outside the
		// popup closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) this.findViewById(R.id.linear_gongqiu_list), Gravity.CENTER, 0, 0);
		
		shangshiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is rebuilt only when the choice differs from the current label; picking
				// the same entry just closes the popup.
				if(!tvShangshi.getText().toString().equals(shangshiArray[position])){
	            	tvShangshi.setText(shangshiArray[position]);
	            	updatePullDown();
	            }
				popupWindow.dismiss();
				popupWindow = null;
			}
		}); 
	}
	
	/**
	 * Creates a new pull-down layout, wires this activity as its listeners, fills the list
	 * container and starts the first load for page 1.
	 */
	public void addPullDown(){
		
		pulldown = new PullDownLinearLayout(this);

		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.layoutGongqiuList.addView(pulldown, lp);
		// A rebuilt list always starts at page 1, whatever page the old list had reached.
		page = 1;
		loadData();
	}
	
	/**
	 * Applies a new filter by discarding the whole pull-down view and building a fresh one.
	 */
	public void updatePullDown(){
		layoutGongqiuList.removeView(pulldown);
		pulldown = null;
		// Incremented before addPullDown, so the new loadData captures the new generation while
		// any pending old replies carry the old one.
		loads++;
		addPullDown();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		// The position indexes gongqiuList directly, and every field except click and shangshi is
		// passed to the detail screen as a string extra.
		HashMap<String, String> map = gongqiuList.get(arg2);
		
		Intent intent = new Intent(GongqiuListActivity.this, GongqiuDetailActivity.class);
		intent.putExtra("title", map.get("title"));
		intent.putExtra("pinzhong", map.get("pinzhong"));
		intent.putExtra("shangshiqi", map.get("shangshiqi"));
		intent.putExtra("name", map.get("name"));
		intent.putExtra("phone", map.get("phone"));
		intent.putExtra("id", map.get("id"));
		intent.putExtra("litpic", map.get("litpic"));
		intent.putExtra("desc", map.get("desc"));
		intent.putExtra("color", map.get("color"));
		intent.putExtra("nativeplace", map.get("nativeplace"));
		intent.putExtra("pubdate", map.get("pubdate"));
		startActivity(intent);
	}
	
	/**
	 * Fetches the variety names for typeid. It returns null on an empty body, a non-200 status or
	 * an IO error, which leaves executed false so a later load tries again.
	 */
	public String[] getPzArray(){
		String[] pinzhongs;
		String[] pz = null;
		
		HttpClient client = new DefaultHttpClient();
		HttpEntity entity = null;
		try {
			String uri = GetConnParams.getConnUri() + "/productServlet?key=getPzArray" + "&typeid=" + typeid;  
	        HttpPost request = new HttpPost(uri);  
	        HttpResponse response = client.execute(request); 
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();  
			}
	        // entity stays null for a non-200 status, and that empty result returns null below.
	        String result = entity == null ? "" : EntityUtils.toString(entity).trim();
	        
	        if (result == null || result == "" || "".equals(result)) {
				return pz;
			}
	        
	        pinzhongs = result.split("oooooo");
        	// One slot is reserved for the leading entry, e.g. "1===A" + "oooooo" + "2===B" gives
        	// ["不限", "A", "B"], taking field 1 of each record.
        	pz = new String[pinzhongs.length+1];
        	pz[0] = "不限";
        	for(int i=0; i<pinzhongs.length; i++){
        		String[] pinzhong = pinzhongs[i].split("===");
        		pz[i+1]= pinzhong[1];
        	}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return pz;
	}
	
	public void showPinzhongPopupWindow() {

		// 品种列表尚未取到时不弹出
		if (pzArray == null) {
			return;
		}
		// 加载自定义View布局文件
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		pzListView = (ListView) layout.findViewById(R.id.lv_dialog);
		// 填充网络列表数据
		pzListView.setAdapter(new ArrayAdapter<String>(this, R.layout.text2, R.id.tv_text, pzArray));

		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) this.findViewById(R.id.linear_gongqiu_list), Gravity.CENTER, 0, 0);
		
		pzListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// As with the other popups, only a new variety rebuilds the list, and the chosen
				// name becomes the pinzhong parameter.
				if(!tvPinzhong.getText().toString().equals(pzArray[position])){
					tvPinzhong.setText(pzArray[position]);
					updatePullDown();
	            }
				popupWindow.dismiss();
				popupWindow = null;
			}
		}); 
	}
	
	/**
	 * Lets the user pick a month or no limit; the chosen label is posted as the shangshiqi
	 * parameter.
	 */
	public void showMonthPopupWindow() {

		// 加载自定义View布局文件
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		monthListView = (ListView) layout.findViewById(R.id.lv_dialog);
		monthListView.setAdapter(new ArrayAdapter<String>(this, R.layout.text2, R.id.tv_text, monthArray));

		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) this.findViewById(R.id.linear_gongqiu_list), Gravity.CENTER, 0, 0);
		
		monthListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Reloads only when the chosen month differs from the one shown, then closes the
				// popup in either case.
				if(!tvShangshiqi.getText().toString().equals(monthArray[position])){
	            	tvShangshiqi.setText(monthArray[position]);
	            	updatePullDown();
	            }
				popupWindow.dismiss();
				popupWindow = null;
			}
		}); 
	}
}
