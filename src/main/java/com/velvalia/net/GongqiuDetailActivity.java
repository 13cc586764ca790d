/*
 * Shows one supply-and-demand post, looked up by the "id" extra, and then the price quotes tied to
 * it. onCreate binds the views, starts the waiting animation and calls loadGongqiuData, whose
 * worker thread posts the id, splits the "==="-separated reply into a map and hands it to
 * mUIHandler on the main thread. The handler fills the views and sets phone, pinzhong, typeid and
 * litpic, then calls loadBaojiaData, because the quote request sends litpic. The quote reply is
 * split into records on "oooooo", and the handler then shows either a price chart or a list whose
 * rows open BaojiaDetailActivity.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.utils.ImbeddedListViewUtil;
import com.velvalia.net.view.DiagramView;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * 供求详细信息的Activity
 */
public class GongqiuDetailActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Message codes that mUIHandler switches on to tell the quote reply from the post-detail
	 * reply.
	 */
	private static final int WHAT_DID_LOAD_BAOJIA = 0;
	private static final int WHAT_DID_LOAD_GONGQIU = 1;
	
	/**
	 * Waiting overlay; only the quote branch of mUIHandler hides it, so it stays up through both
	 * loads.
	 */
	RelativeLayout relativeWaiting;
	ImageView ivWaiting;					// 等待层
	
	private ImageView iv;					// 产品图片
	private TextView tvTitle;				// 产品名称
	private TextView tvPinzhong;			// 品种
	private TextView tvShangshiqi;			// 上市期
	private TextView tvName;				// 发表人
	private TextView tvPhone;				// 手机
	private TextView tvDesc;				// 描述
	private TextView tvAddress;				// 地址
	private TextView tvUsername;			// 发布人
	private TextView tvPubdate;				// 更新日期
	
	// 报价部分
	private TextView tvBaojia;				// 报价Label
	private ListView listview;
	private SimpleAdapter adapter;
	/**
	 * Last parsed quote list; onItemClick reads rows from it by position because the list adapter
	 * is built on this same list.
	 */
	private ArrayList<HashMap<String, String>> listBaoJia;
	/**
	 * Sent as the "page" form value; nothing in this class changes it, so every request asks for
	 * page 1.
	 */
	int index = 1;							// 报价页码
	
	private LinearLayout linearAdd;			// 添加的view 
	private DiagramView dvPrices;			// 价格统计图
	/**
	 * values and dates are filled in step, so the same index gives one chart point's price and its
	 * label.
	 */
	private ArrayList<Double> values;		// 价格列表
	private ArrayList<String> dates;		// 日期列表
	
	private String pinzhong;				// 品种
	/**
	 * typeid and pinzhong stay null until the post detail arrives, so a click on the variety
	 * before then passes nulls.
	 */
	private String typeid;					// 品种ID
	private String gongqiuId;				// 供求ID
	/**
	 * Set from the post detail and sent again as the "litpic" form value of the quote request.
	 */
	private String litpic;					// 供求图片	
	
	/**
	 * Set from the post's phone field; onCallClick and onSmsClick do nothing while it is null or
	 * blank.
	 */
	private String phone;					// 手机号码
	
	ImageCacheUtil cacheUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏应用标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置应用显示格式为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.gongqiu_info);
		
		relativeWaiting = (RelativeLayout)findViewById(R.id.relative_gongqiu_info_waiting);
		ivWaiting = (ImageView)findViewById(R.id.iv_gongqiu_info_waiting);
		// Assumes the layout gives the waiting image an AnimationDrawable background; the
		// animation runs until the overlay is hidden.
		AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting.getBackground(); 
		animationDrawable.start(); 
		
		listview = (ListView)findViewById(R.id.list_gongqiu_info_price);
		listview.setFocusable(false);
		
		// 获取Intent参数
		Intent i = this.getIntent();
		// Post id for both requests; a missing extra leaves it null, and it is still sent as the
		// "gongqiuid" value.
		gongqiuId = i.getStringExtra("id");
		
		iv = (ImageView)findViewById(R.id.iv_gongqiu_info);
		tvTitle = (TextView)findViewById(R.id.tv_gongqiu_info_title);
		tvBaojia = (TextView)findViewById(R.id.tv_gongqiu_info_baojia);
		
		tvPinzhong = (TextView)findViewById(R.id.tv_gongqiu_info_pinzhong);
		// The underline marks the variety text as clickable.
		tvPinzhong.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvPinzhong.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(GongqiuDetailActivity.this, PinzhongDetailActivity.class);
				intent.putExtra("typeid", typeid);
				intent.putExtra("pinzhong", pinzhong);
				startActivity(intent);				
			}
		});
		tvShangshiqi = (TextView)findViewById(R.id.tv_gongqiu_info_shangshiqi);
		tvName = (TextView)findViewById(R.id.tv_gongqiu_info_name);
		tvPhone = (TextView)findViewById(R.id.tv_gongqiu_info_phone);
		tvDesc = (TextView)findViewById(R.id.tv_gongqiu_info_desc);
		tvAddress = (TextView)findViewById(R.id.tv_gongqiu_info_address);
		tvUsername = (TextView)findViewById(R.id.tv_gongqiu_info_username);
		tvPubdate = (TextView)findViewById(R.id.tv_gongqiu_info_date);
		
		linearAdd = (LinearLayout)findViewById(R.id.linear_gongqiu_detail_add);
		
		// Only the post detail is requested here; the quote request is started by mUIHandler once
		// the detail has been applied.
		this.loadGongqiuData();
	}
	
	/**
	 * 加载报价数据
	 */
	private void loadBaojiaData() {
		// Network work runs off the main thread, and the parsed list goes back through mUIHandler
		// because views may only be touched on the main thread.
		new Thread(new Runnable() {
			
			public void run() {
				
				try {
					// Waits 200 ms before the request; an interrupt is only logged and the load
					// still goes ahead.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				
				String baojiaResult = getBaoJiaResult();
				ArrayList<HashMap<String, String>> mapArray = getListBaoJia(baojiaResult);
				// obtainMessage ties the message to mUIHandler, and sendToTarget queues it for
				// handleMessage.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_BAOJIA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 加载供求数据
	 */
	private void loadGongqiuData() {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
				String gongqiuResult = getGongqiuResult();
				HashMap<String, String> mapArray = getGongqiu(gongqiuResult);
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_GONGQIU);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 获取供求数据
	 * @return result
	 */
	private String getGongqiuResult() {
		// A new client is made per call. The method returns "" when the status is not 200 or an
		// exception is caught, and getGongqiu turns "" into an empty map.
		HttpClient client = new DefaultHttpClient();
		// The "key" query value picks the server action; the post id travels in a UTF-8 form body.
		String url = GetConnParams.getConnUri() + "/gongqiuServlet?key=getGongqiuById";
		String result = "";
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("gongqiuid", gongqiuId));		//添加供求的ID
			HttpPost request = new HttpPost(url);
			HttpEntity httpEntity = new UrlEncodedFormEntity(list,HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				// 返回的是字符串类型的数据
				result = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (ClientProtocolException e1) {	
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	private HashMap<String, String> getGongqiu(String result) {
		HashMap<String, String> gongqiu = new HashMap<String, String>();
		
		// Only a non-empty reply is parsed; otherwise the map stays empty, which mUIHandler treats
		// as "post not found" and closes the screen.
		if(result != "" && !"".equals(result) && result != null) {
			// The response holds 18 fields (indexes 0 to 17) in this fixed order; an empty last
			// field (no extra address) is kept as "".
			String[] gongqiuArray = result.split("===", -1);
			
			gongqiu.put("gongqiu_id", gongqiuArray[0]);
			gongqiu.put("gongqiu_mid", gongqiuArray[1]);
			gongqiu.put("gongqiu_arcrank", gongqiuArray[2]);
			
			gongqiu.put("gongqiu_typeid", gongqiuArray[3]);
			gongqiu.put("gongqiu_pinzhong", gongqiuArray[4]);
			gongqiu.put("gongqiu_click", gongqiuArray[5]);
			
			gongqiu.put("gongqiu_sortrank", gongqiuArray[6]);
			gongqiu.put("gongqiu_title", gongqiuArray[7]);
			gongqiu.put("gongqiu_saleday", gongqiuArray[8]);
			
			gongqiu.put("gongqiu_salend", gongqiuArray[9]);
			gongqiu.put("gongqiu_postname", gongqiuArray[10]);
			gongqiu.put("gongqiu_posttel", gongqiuArray[11]);
			
			gongqiu.put("gongqiu_litpic", gongqiuArray[12]);
			gongqiu.put("gongqiu_desc", gongqiuArray[13]);
			gongqiu.put("gongqiu_color", gongqiuArray[14]);
			
			gongqiu.put("gongqiu_nativeplace", gongqiuArray[15]);	
			gongqiu.put("gongqiu_pubdate", gongqiuArray[16]);
			gongqiu.put("gongqiu_moreaddress", gongqiuArray[17]);
			
		}
		return gongqiu;
	}
	
	private String getBaoJiaResult() {
		HttpClient client = new DefaultHttpClient();
		// Same request pattern as getGongqiuResult, with "page" and "litpic" added to the form.
		String url = GetConnParams.getConnUri() + "/baojiaServlet?key=getBaojiaByGongqiu";
		String result = "";
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("gongqiuid", gongqiuId));		//添加供求的ID
			list.add(new BasicNameValuePair("page", String.valueOf(index)));//添加页码
			list.add(new BasicNameValuePair("litpic", litpic));				//产品图片
			HttpPost request = new HttpPost(url);
			HttpEntity httpEntity = new UrlEncodedFormEntity(list,HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				// 返回的是字符串类型的数据
				result = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (ClientProtocolException e1) {	
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 解析返回的字符串类型
	 * @param result
	 * @return 返回报价列表集合
	 */
	private ArrayList<HashMap<String, String>> getListBaoJia(String result) {
		
		ArrayList<HashMap<String, String>> listBaoJia = new ArrayList<HashMap<String, String>>();
		
		// An empty reply gives an empty list, and mUIHandler then hides both the quote label and
		// the list.
		if(result != "" && !"".equals(result) && result != null) {
			// Records are split on "oooooo", and each record is split on "===" with limit -1, so
			// empty trailing fields are kept; 15 fields are read, indexes 0 to 14.
			String[] bjArray = result.split("oooooo");
						
			for(int i=0; i<bjArray.length; i++) {
				String[] baojia = bjArray[i].split("===", -1);
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", baojia[0]);
				
				// dtime2 keeps the raw seconds value so onItemClick can pass it on unformatted.
				map.put("dtime2", baojia[1]);
				
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
				// Field 1 is in seconds, so it is multiplied by 1000 to get the milliseconds that
				// format expects; for example, 1000 becomes 1000000 ms. The month/day text uses
				// the device's default time zone.
				String date = sdf.format(Long.parseLong(baojia[1])*1000);
				map.put("dtime", date);
				map.put("guige", baojia[2]);
				map.put("price", baojia[3]);
				map.put("pts", baojia[4]);
				map.put("msg", baojia[5]);
				map.put("arctitle", baojia[6]);
				map.put("username", baojia[7]);
				map.put("phone", baojia[8]);
				
				map.put("typeid", baojia[9]);	
				map.put("pinzhong", baojia[10]);
				map.put("imgpath", baojia[11]);
				map.put("nativeplace", baojia[12]);
				map.put("aid", baojia[13]);
				map.put("mid", baojia[14]);
				listBaoJia.add(map);
			}
		}
		return listBaoJia;
	}
	
	// 号码非空验证
	private boolean isNumberValidate(String number) {
		// Trimming makes a phone value of only spaces count as empty.
		return number != null && !number.trim().equals("");
	}
	
	// 拨打电话
	public void onCallClick(android.view.View v) {
		if(isNumberValidate(phone)) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	// 发送短信
	public void onSmsClick(android.view.View v) {	
		if(isNumberValidate(phone)) {
			Intent intent = new Intent();
			// SENDTO with an "smsto:" URI opens a messaging app addressed to the number.
			intent.setAction(android.content.Intent.ACTION_SENDTO);  
			intent.setData(Uri.parse("smsto:" + phone));  
			startActivity(intent); 
		}
		
	}
	
	/* 事件处理模块 */
	/* 状态监听信息 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_BAOJIA:
				if(msg.obj != null) {				
					listBaoJia = (ArrayList<HashMap<String, String>>)msg.obj;					
					if(listBaoJia == null || listBaoJia.size() == 0) {
						tvBaojia.setVisibility(View.GONE);
						listview.setVisibility(View.GONE);
					}else {						
						// Seven or more quotes are drawn as a chart instead of a list. For
						// example, 8 quotes give 8 chart points, while 6 give a 6-row list.
						if(listBaoJia.size() >= 7) {
							listview.setVisibility(View.GONE);
							
							values = new ArrayList<Double>();
							dates = new ArrayList<String>();
							
							for(int i=0; i<listBaoJia.size(); i++) {
								String price = listBaoJia.get(i).get("price");
								// A price may be a range such as "3.5-4.2"; only the part before
								// the first "-" is plotted, giving 3.5 here. Text that cannot be
								// parsed is plotted as 0.
								String[] priceParts = price.split("-");
								
								double lowPrice = 0;
								try {
									lowPrice = Double.parseDouble(priceParts[0]);
								} catch (NumberFormatException e) {							
									e.printStackTrace();
								}
								
								values.add(lowPrice);
								
								dates.add(listBaoJia.get(i).get("dtime"));
							}
							
							// Each arrival of this message adds a new chart view to linearAdd.
							dvPrices = new DiagramView(GongqiuDetailActivity.this);
							dvPrices.initData(values, dates);
							dvPrices.setBackgroundColor(Color.parseColor("#ffffff"));
							
							// The chart's height comes from the diagram_height dimension resource,
							// and it fills the container's width.
							int height = (int) getResources().getDimension(R.dimen.diagram_height);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);  
							linearAdd.addView(dvPrices, params);
							
						}else {							
							// The four keys fill the four text views of each row in the same
							// order: date, spec, price and the pts field.
							adapter = new SimpleAdapter(GongqiuDetailActivity.this, listBaoJia, R.layout.gongqiu_baojia_item,
									new String[]{"dtime", "guige", "price", "pts"}, 
									new int[]{R.id.tv_gongqiu_baojia_item_date, R.id.tv_gongqiu_baojia_item_guige, R.id.tv_gongqiu_baojia_item_price, R.id.tv_gongqiu_baojia_item_pts});
							listview.setDividerHeight( 0 );
							listview.setAdapter(adapter);
							// The click listener is set only in this list branch, so onItemClick
							// never runs when the chart is shown.
							listview.setOnItemClickListener(GongqiuDetailActivity.this);
							
							ImbeddedListViewUtil.setListViewHeightBasedOnChildren(listview);
						}						
					}					
				}
				
				// 加载数据完成
				relativeWaiting.setVisibility(View.GONE);
				
				break;
			case WHAT_DID_LOAD_GONGQIU:
				// getGongqiu always returns a map, possibly empty, so this cast gives an object
				// that can be checked with isEmpty.
				HashMap<String, String> gongqiu = (HashMap<String, String>)msg.obj;
				// An empty map means the request failed or the post is gone; the page cannot be
				// shown, so it closes.
				if(gongqiu.isEmpty()) {
					Toast.makeText(GongqiuDetailActivity.this, "未查询到该供求数据", Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
				// A "NULL" title is rebuilt from area, variety and name, as GongqiuListActivity does.
				String title = gongqiu.get("gongqiu_title");
				tvTitle.setText(title.equals("NULL") ? AreaOpe.GetArea(gongqiu.get("gongqiu_nativeplace"))
						+ gongqiu.get("gongqiu_pinzhong") + ":" + gongqiu.get("gongqiu_postname") : title);
				tvPinzhong.setText(gongqiu.get("gongqiu_pinzhong"));
				tvShangshiqi.setText("上市期: " + gongqiu.get("gongqiu_saleday") + "-" + gongqiu.get("gongqiu_salend"));
				
				tvName.setText(gongqiu.get("gongqiu_postname"));
				tvPhone.setText(gongqiu.get("gongqiu_posttel"));
				// Stored for the call and SMS buttons, which check it before doing anything.
				phone = gongqiu.get("gongqiu_posttel");
				
				tvDesc.setText(gongqiu.get("gongqiu_desc"));
				
				String address = gongqiu.get("gongqiu_nativeplace");
				tvAddress.setText(AreaOpe.GetArea(address));
				
				tvUsername.setText("发布人: " + gongqiu.get("gongqiu_postname"));
				tvPubdate.setText("更新日期: " + DateUtil.getYMD(gongqiu.get("gongqiu_pubdate")));
				
				pinzhong = gongqiu.get("gongqiu_pinzhong");
				typeid = gongqiu.get("gongqiu_typeid");
				
				String color = gongqiu.get("gongqiu_color");
				// A blank color leaves the default title color. Otherwise Color.parseColor needs a
				// form it accepts, such as "#RRGGBB" or a color name.
				if(!color.trim().equals("")) {					
					tvTitle.setTextColor(Color.parseColor(color));
				}
				
				litpic = gongqiu.get("gongqiu_litpic");
				// An empty picture path hides the image view; litpic is still sent to the quote
				// request as "".
				if(litpic.trim().equals("")) {
					iv.setVisibility(View.GONE);
				}else {
					// 判断图片的本地缓存
					cacheUtil = new ImageCacheUtil(GongqiuDetailActivity.this);
					// Returns the path of a local copy under "gongqiu", or "" when no copy exists,
					// in which case the image is downloaded.
					String path = cacheUtil.isImgExists("gongqiu", litpic);
					
					if(!path.equals("")) {
						iv.setImageBitmap(BitmapFactory.decodeFile(path));
					}else {					
						AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
						asyncImageLoader.loadDrawable(litpic, new AsyncImageLoader.ImageCallback() {
	
							// On a successful load, the image is saved to the "gongqiu" cache
							// before it is shown, so the next visit reads it from disk.
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {						
								if(imageDrawable != null) {
									cacheUtil.saveImage(imageDrawable, imageUrl, "gongqiu");
									iv.setImageDrawable(imageDrawable);
								}
							}
						});
					}
				}
				
				// Started only at this point so that litpic has already been set for the quote
				// request.
				loadBaojiaData();
				
				break;

			default:
				break;
			}
		}
	};
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes listBaoJia directly, which works because the adapter shows that list in
		// the same order.
		HashMap<String, String> baojia = listBaoJia.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("bj_id", baojia.get("id"));
		bundle.putString("bj_mid", baojia.get("mid"));
		// Passes the raw seconds value, not the "MM/dd" text shown in the row.
		bundle.putString("bj_dtime", baojia.get("dtime2"));
		bundle.putString("bj_arctitle", baojia.get("arctitle"));
		bundle.putString("bj_username", baojia.get("username"));
		bundle.putString("bj_phone", baojia.get("phone"));
		bundle.putString("bj_stype", baojia.get("typeid"));
		bundle.putString("bj_pz", baojia.get("pinzhong"));
		bundle.putString("bj_gg", baojia.get("guige"));
		bundle.putString("bj_jg", baojia.get("price"));
		bundle.putString("bj_jd", baojia.get("pts"));
		bundle.putString("bj_imgpath", baojia.get("imgpath"));
		bundle.putString("bj_product_hangqing", baojia.get("msg"));
		// Only the place field is run through AreaOpe.GetArea before it is passed on; the other
		// fields go as parsed.
		bundle.putString("bj_nativeplace", AreaOpe.GetArea(baojia.get("nativeplace")));
		bundle.putString("bj_aid", baojia.get("aid"));
		
		Intent intent = new Intent(GongqiuDetailActivity.this, BaojiaDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
}
